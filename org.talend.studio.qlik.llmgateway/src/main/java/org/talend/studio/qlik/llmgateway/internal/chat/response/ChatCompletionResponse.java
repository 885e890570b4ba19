/*
 * Holds one reply from the LLM gateway chat completions endpoint, covering both a whole reply and
 * a single streamed event. Jackson builds instances through the Builder, whose setters are named
 * after the JSON properties and which ignores unknown ones. build passes the Builder to the
 * constructor, which copies every field. The streaming fields are untyped JsonNode trees, so their
 * shape is not checked at parse time. content() flattens the first choice's assistant message into
 * one string, and equals, hashCode and toString all cover the same thirteen fields.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import dev.langchain4j.internal.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.talend.studio.qlik.llmgateway.internal.shared.Usage;

/**
 * Represents a LLM Service Gateway Chat Completions API response
 */
@JsonDeserialize(builder = ChatCompletionResponse.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ChatCompletionResponse {

    @JsonProperty
    private final String id;
    /**
     * Boxed Long, so an absent value stays null and is omitted on serialization.
     */
    @JsonProperty
    private final Long createdAt;
    @JsonProperty
    private final String model;
    @JsonProperty
    private final List<ChatCompletionChoice> choices;  // List of choices.
    @JsonProperty
    private final Usage usage;
    @JsonProperty
    private final String object;
    @JsonProperty
    private final String systemFingerprint;

    // The following fields are for streaming responses.
    @JsonProperty
    private final JsonNode messageStart;  // This is the content block that indicates the message has started.
    @JsonProperty
    private final JsonNode contentBlockStart;  // This is the content block that indicates the content block has started.
    @JsonProperty
    private final JsonNode contentBlockDelta;  // This is the delta for the content block.
    @JsonProperty
    private final JsonNode contentBlockStop;   // This is the content block that indicates the content block has stopped.
    @JsonProperty
    private final JsonNode messageStop;        // This is the content block that indicates the message has stopped.
    @JsonProperty
    private final JsonNode metadata;        // This is the metadata for the message.

    /**
     * Copies references as they are. choices is already wrapped by the builder, so it can't be
     * changed through this object, but changes to the list originally passed in still show
     * through.
     */
    public ChatCompletionResponse(final Builder builder) {
        this.id = builder.id;
        this.createdAt = builder.createdAt;
        this.model = builder.model;
        this.choices = builder.choices;
        this.usage = builder.usage;
        this.object = builder.object;
        this.systemFingerprint = builder.systemFingerprint;
        this.messageStart = builder.messageStart;
        this.contentBlockStart = builder.contentBlockStart;
        this.contentBlockDelta = builder.contentBlockDelta;
        this.contentBlockStop = builder.contentBlockStop;
        this.messageStop = builder.messageStop;
        this.metadata = builder.metadata;
    }

    public String id() {
        return id;
    }

    public Long createdAt() {
        return createdAt;
    }

    public String model() {
        return model;
    }

    /**
     * Returns the unmodifiable view set by the builder, or null when the JSON had no choices.
     */
    public List<ChatCompletionChoice> choices() {
        return choices;
    }

    public Usage usage() {
        return usage;
    }

    public String object() {
        return object;
    }

    public String systemFingerprint() {
        return systemFingerprint;
    }

    public JsonNode messageStart() {
        return messageStart;
    }

    public JsonNode contentBlockStart() {
        return contentBlockStart;
    }

    public JsonNode contentBlockDelta() {
        return contentBlockDelta;
    }

    public JsonNode contentBlockStop() {
        return contentBlockStop;
    }

    public JsonNode messageStop() {
        return messageStop;
    }

    public JsonNode metadata() {
        return metadata;
    }

    /**
     * Reads only the first choice and ignores any others. An empty choices list throws
     * IndexOutOfBoundsException and a null one throws NullPointerException, so this works only on
     * responses that carry at least one choice.
     */
    public String content() {
        AssistantMessage message = choices().get(0).message();
        List<ResponseContent> contents = message.content();
        StringBuilder contentBuilder = new StringBuilder();
        for (ResponseContent content : contents) {
            String text = content.text();
            // Null, empty and whitespace-only texts are skipped, so entries with no text, such as
            // those carrying only a tool use, add nothing.
            if (Utils.isNotNullOrBlank(text)) {
                // The newline goes before each kept text except the first, so separators fall only
                // between parts: texts "Hi", " ", "there" give "Hi\nthere".
                if (!contentBuilder.isEmpty()) {
                    contentBuilder.append("\n");
                }
                contentBuilder.append(text);
            }
        }

        // Returns an empty string when no entry has usable text.
        return contentBuilder.toString();
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ChatCompletionResponse && equalTo((ChatCompletionResponse) another);
    }

    /**
     * Compares every field, including the JsonNode trees, which Jackson compares by value.
     */
    private boolean equalTo(final ChatCompletionResponse another) {
        return Objects.equals(id, another.id)
                && Objects.equals(createdAt, another.createdAt)
                && Objects.equals(model, another.model)
                && Objects.equals(choices, another.choices)
                && Objects.equals(object, another.object)
                && Objects.equals(systemFingerprint, another.systemFingerprint)
                && Objects.equals(messageStart, another.messageStart)
                && Objects.equals(contentBlockStart, another.contentBlockStart)
                && Objects.equals(contentBlockDelta, another.contentBlockDelta)
                && Objects.equals(contentBlockStop, another.contentBlockStop)
                && Objects.equals(messageStop, another.messageStop)
                && Objects.equals(metadata, another.metadata)
                && Objects.equals(usage, another.usage);
    }

    @Override
    public int hashCode() {
        // Uses the same scheme as the other types: h becomes 33h plus each field hash in turn,
        // over all thirteen fields in a fixed order. Changing the order changes the result, and
        // int overflow wraps.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(id);
        h += (h << 5) + Objects.hashCode(createdAt);
        h += (h << 5) + Objects.hashCode(model);
        h += (h << 5) + Objects.hashCode(choices);
        h += (h << 5) + Objects.hashCode(usage);
        h += (h << 5) + Objects.hashCode(object);
        h += (h << 5) + Objects.hashCode(systemFingerprint);
        h += (h << 5) + Objects.hashCode(messageStart);
        h += (h << 5) + Objects.hashCode(contentBlockStart);
        h += (h << 5) + Objects.hashCode(contentBlockDelta);
        h += (h << 5) + Objects.hashCode(contentBlockStop);
        h += (h << 5) + Objects.hashCode(messageStop);
        h += (h << 5) + Objects.hashCode(metadata);
        return h;
    }

    @Override
    public String toString() {
        // The JsonNode fields print through their own toString, which renders them as JSON text.
        return "ChatCompletionResponse{"
                + "id=" + id
                + ", createdAt=" + createdAt
                + ", model=" + model
                + ", choices=" + choices
                + ", usage=" + usage
                + ", object=" + object
                + ", systemFingerprint=" + systemFingerprint
                + ", messageStart=" + messageStart
                + ", contentBlockStart=" + contentBlockStart
                + ", contentBlockDelta=" + contentBlockDelta
                + ", contentBlockStop=" + contentBlockStop
                + ", messageStop=" + messageStop
                + ", metadata=" + metadata
                + "}";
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
     * The builder class for {@link ChatCompletionResponse}.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        /**
         * All fields start null. Unset fields stay null in the built response and are omitted when
         * serializing.
         */
        private String id;
        private Long createdAt;
        private String model;
        private List<ChatCompletionChoice> choices;
        private Usage usage;
        private String object;
        private String systemFingerprint;
        private JsonNode messageStart;
        private JsonNode contentBlockStart;
        private JsonNode contentBlockDelta;
        private JsonNode contentBlockStop;
        private JsonNode messageStop;
        private JsonNode metadata;

        public Builder() {
        }

        /**
         * Each setter returns the builder for chaining. Jackson calls the setters by property name
         * because the prefix is empty.
         */
        public ChatCompletionResponse.Builder id(String id) {
            this.id = id;
            return this;
        }

        public ChatCompletionResponse.Builder createdAt(Long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public ChatCompletionResponse.Builder model(String model) {
            this.model = model;
            return this;
        }

        /**
         * A null argument is ignored and leaves any earlier value. Otherwise the list is wrapped
         * in an unmodifiable view, not copied.
         */
        public ChatCompletionResponse.Builder choices(List<ChatCompletionChoice> choices) {
            if (choices != null) {
                this.choices = Collections.unmodifiableList(choices);
            }
            return this;
        }

        public ChatCompletionResponse.Builder usage(Usage usage) {
            this.usage = usage;
            return this;
        }

        public ChatCompletionResponse.Builder object(String object) {
            this.object = object;
            return this;
        }

        public ChatCompletionResponse.Builder systemFingerprint(String systemFingerprint) {
            this.systemFingerprint = systemFingerprint;
            return this;
        }

        public ChatCompletionResponse.Builder messageStart(JsonNode messageStart) {
            this.messageStart = messageStart;
            return this;
        }

        public ChatCompletionResponse.Builder contentBlockStart(JsonNode contentBlockStart) {
            this.contentBlockStart = contentBlockStart;
            return this;
        }

        public ChatCompletionResponse.Builder contentBlockDelta(JsonNode contentBlockDelta) {
            this.contentBlockDelta = contentBlockDelta;
            return this;
        }

        public ChatCompletionResponse.Builder contentBlockStop(JsonNode contentBlockStop) {
            this.contentBlockStop = contentBlockStop;
            return this;
        }

        public ChatCompletionResponse.Builder messageStop(JsonNode messageStop) {
            this.messageStop = messageStop;
            return this;
        }

        public ChatCompletionResponse.Builder metadata(JsonNode metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Can be called more than once. Each call yields a new response that shares the builder's
         * current references.
         */
        public ChatCompletionResponse build() {
            return new ChatCompletionResponse(this);
        }
    }
}
