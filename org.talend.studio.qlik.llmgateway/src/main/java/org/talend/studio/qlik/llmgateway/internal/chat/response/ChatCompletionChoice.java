/*
 * Holds one choice of a chat completion response, read by Jackson through a Builder that skips
 * unknown fields. All four fields are nullable and take part together in equality, hash and text
 * form. Callers tell a full reply from a streamed fragment by which of message and delta is set.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * One choice of a response. A blocking response fills message; a streamed chunk fills delta with
 * one content fragment. finishReason is set on the last choice of a stream.
 */
@JsonDeserialize(builder = ChatCompletionChoice.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ChatCompletionChoice {

    /**
     * Boxed, so a missing index stays null instead of reading as 0.
     */
    @JsonProperty
    private final Integer index;
    @JsonProperty
    private final AssistantMessage message;
    @JsonProperty
    private final ResponseContent delta;
    @JsonProperty
    private final String finishReason;

    public ChatCompletionChoice(final Builder builder) {
        this.index = builder.index;
        this.message = builder.message;
        this.delta = builder.delta;
        this.finishReason = builder.finishReason;
    }

    public Integer index() {
        return index;
    }

    public AssistantMessage message() {
        return message;
    }

    public ResponseContent delta() {
        return delta;
    }

    public String finishReason() {
        return finishReason;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ChatCompletionChoice && equalTo((ChatCompletionChoice) another);
    }

    private boolean equalTo(final ChatCompletionChoice another) {
        // Every field takes part, so a streamed chunk and a full reply with the same text are
        // never equal: one has delta set and the other message.
        return Objects.equals(index, another.index) && Objects.equals(message, another.message)
                && Objects.equals(delta, another.delta) && Objects.equals(finishReason, another.finishReason);
    }

    @Override
    public int hashCode() {
        // Overflow wraps silently. With all four fields null, 5381 * 33^4 = 6381440901 wraps to
        // the int 2086473605.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(index);
        h += (h << 5) + Objects.hashCode(message);
        h += (h << 5) + Objects.hashCode(delta);
        h += (h << 5) + Objects.hashCode(finishReason);
        return h;
    }

    @Override
    public String toString() {
        return "ChatCompletionChoice{index=" + index + ", message=" + message + ", delta=" + delta
                + ", finishReason=" + finishReason + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The empty prefix lets each method name match its JSON key.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private Integer index;
        private AssistantMessage message;
        private ResponseContent delta;
        private String finishReason;

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        public Builder message(AssistantMessage message) {
            this.message = message;
            return this;
        }

        public Builder delta(ResponseContent delta) {
            this.delta = delta;
            return this;
        }

        public Builder finishReason(String finishReason) {
            this.finishReason = finishReason;
            return this;
        }

        public ChatCompletionChoice build() {
            return new ChatCompletionChoice(this);
        }
    }
}
