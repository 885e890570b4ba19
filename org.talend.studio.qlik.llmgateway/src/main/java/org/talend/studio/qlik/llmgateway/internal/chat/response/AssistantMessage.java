/*
 * Carries an assistant turn's content blocks, used both when reading responses and when sending
 * history back in a request. The constructor fixes the role; content comes only from the Builder.
 * Equality and hash cover both fields.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Objects;

import org.talend.studio.qlik.llmgateway.internal.chat.Role;
import org.talend.studio.qlik.llmgateway.internal.chat.request.Message;

/**
 * An assistant turn: read from a response's choices[].message, and sent back in a request's
 * messages as {"role": "assistant", "content": [...]}.
 */
@JsonDeserialize(builder = AssistantMessage.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class AssistantMessage implements Message {

    /**
     * Always ASSISTANT. A "role" in incoming JSON is ignored by the builder.
     */
    @JsonProperty
    private final Role role;
    @JsonProperty
    private final List<ResponseContent> content;

    public AssistantMessage(final Builder builder) {
        this.role = Role.ASSISTANT;
        this.content = builder.content;
    }

    @Override
    public Role role() {
        return role;
    }

    /**
     * Returns the stored list itself; null when the JSON had no content.
     */
    public List<ResponseContent> content() {
        return content;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof AssistantMessage && equalTo((AssistantMessage) another);
    }

    private boolean equalTo(final AssistantMessage another) {
        // The role is the same on every instance, so in practice equality rests on the content
        // lists and their order.
        return Objects.equals(role, another.role) && Objects.equals(content, another.content);
    }

    @Override
    public int hashCode() {
        int h = 5381;
        // With null content the hash is (5381 * 33 + role hash) * 33, since the last term adds
        // zero.
        h += (h << 5) + Objects.hashCode(role);
        h += (h << 5) + Objects.hashCode(content);
        return h;
    }

    @Override
    public String toString() {
        return "AssistantMessage{role=" + role + ", content=" + content + "}";
    }

    /**
     * An assistant turn holding the one given content block.
     */
    public static AssistantMessage from(final ResponseContent content) {
        // List.of rejects a null element, so a null content block throws NullPointerException
        // here.
        return builder().content(List.of(content)).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        /**
         * Null until set; Jackson fills it from the content array on read.
         */
        private List<ResponseContent> content;

        public Builder content(final List<ResponseContent> content) {
            this.content = content;
            return this;
        }

        public AssistantMessage build() {
            return new AssistantMessage(this);
        }
    }
}
