/*
 * Models a user turn in a request: content blocks and an optional name. The constructor fixes the
 * role to USER. Jackson writes the class through its fields and reads it through the Builder,
 * which has no role method, so any incoming role is ignored on read.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Objects;

import org.talend.studio.qlik.llmgateway.internal.chat.Role;

/**
 * A user turn, written as {"role": "user", "content": [...], "name": ...}. The name is left out
 * when null.
 */
@JsonDeserialize(builder = UserMessage.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class UserMessage implements Message {

    @JsonProperty
    private final Role role;
    @JsonProperty
    private final List<RequestContent> content;
    @JsonProperty
    private final String name;

    public UserMessage(final Builder builder) {
        this.role = Role.USER;
        this.content = builder.content;
        this.name = builder.name;
    }

    @Override
    public Role role() {
        return role;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof UserMessage && equalTo((UserMessage) another);
    }

    private boolean equalTo(final UserMessage another) {
        // Content lists are compared element by element, so the order of blocks matters.
        return Objects.equals(role, another.role) && Objects.equals(content, another.content)
                && Objects.equals(name, another.name);
    }

    @Override
    public int hashCode() {
        // With content and name null, only the role's hash varies, added after the first
        // 33-multiply step.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(role);
        h += (h << 5) + Objects.hashCode(content);
        h += (h << 5) + Objects.hashCode(name);
        return h;
    }

    @Override
    public String toString() {
        return "UserMessage{role=" + role + ", content=" + content + ", name=" + name + "}";
    }

    /**
     * A user turn holding one text block.
     */
    public static UserMessage from(final String text) {
        // List.of gives an immutable list, so blocks cannot be appended to this message's content
        // later.
        return builder().content(List.of(RequestContent.builder().text(text).build())).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        /**
         * Null until set; a message built without content is written with no content field.
         */
        private List<RequestContent> content;
        private String name;

        public Builder content(final List<RequestContent> content) {
            this.content = content;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public UserMessage build() {
            return new UserMessage(this);
        }
    }
}
