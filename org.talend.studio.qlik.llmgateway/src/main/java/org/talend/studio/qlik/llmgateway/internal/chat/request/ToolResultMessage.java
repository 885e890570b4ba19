/*
 * Wraps a tool call's output in a chat message sent back to the model. The static from methods put
 * a single RequestContent holding a ToolResult into a list and pass it through the Builder, whose
 * build hands itself to the constructor. Jackson deserializes through the same Builder. The role
 * is never read from the builder or the JSON: the constructor fixes it, so every instance carries
 * the USER role whatever the input was.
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
 * Represents a tool execution result message.
 * This message is sent to the LLM to provide the result of a previously requested tool call.
 */
@JsonDeserialize(builder = ToolResultMessage.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ToolResultMessage implements Message {

    @JsonProperty
    private final Role role;
    @JsonProperty
    private final List<RequestContent> content;

    /**
     * Copies only the content list from the builder. A null list stays null and, under the
     * NON_NULL inclusion rule, is left out of the serialized JSON.
     */
    public ToolResultMessage(final Builder builder) {
        this.role = Role.USER; // Tool results are always sent with the USER role
        this.content = builder.content;
    }

    @Override
    public Role role() {
        return role;
    }

    public List<RequestContent> content() {
        return content;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ToolResultMessage && equalTo((ToolResultMessage) another);
    }

    private boolean equalTo(final ToolResultMessage another) {
        return Objects.equals(role, another.role) && Objects.equals(content, another.content);
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 33 and adds a field hash, since h + (h << 5)
        // equals 33h. With both fields null the result is 5381 * 33 * 33 = 5859909, and larger
        // values wrap silently on int overflow.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(role);
        h += (h << 5) + Objects.hashCode(content);
        return h;
    }

    @Override
    public String toString() {
        return "ToolMessage{" + "role=" + role + ", content=" + content + "}";
    }

    /**
     * Both factories build a content list of exactly one element, made immutable by List.of.
     */
    public static ToolResultMessage from(final ToolResult result) {
        return ToolResultMessage.builder().content(List.of(
                RequestContent.builder().toolResult(result).build())).build();
    }

    public static ToolResultMessage from(final String toolCallId, final Object result) {
        return ToolResultMessage.builder().content(List.of(
                RequestContent.builder().toolResult(ToolResult.from(toolCallId, result)).build())).build();
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder class for {@link ToolResultMessage}.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private List<RequestContent> content;

        public Builder() {
        }

        /**
         * Keeps the caller's list reference, so later changes to that list are visible in the
         * built message.
         */
        public Builder content(final List<RequestContent> content) {
            this.content = content;
            return this;
        }

        public ToolResultMessage build() {
            return new ToolResultMessage(this);
        }
    }
}
