/*
 * Models one content entry of an assistant reply, holding text, a tool-use request, or both, since
 * nothing here makes the two exclusive. Jackson fills it through the Builder, skipping unknown
 * properties. ChatCompletionResponse.content() reads text() from each entry to assemble the reply
 * text.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * Represents content for a response - either text or a tool use request
 */
@JsonDeserialize(builder = ResponseContent.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ResponseContent {

    /**
     * May be null; ChatCompletionResponse.content() then skips this entry when joining the reply
     * text.
     */
    @JsonProperty
    private final String text;
    @JsonProperty
    private final ResponseToolUse toolUse;

    /**
     * Takes both values as they are, with no check that at least one is set, so an entry with
     * neither is allowed.
     */
    public ResponseContent(final Builder builder) {
        this.text = builder.text;
        this.toolUse = builder.toolUse;
    }

    public String text() {
        return text;
    }

    public ResponseToolUse toolUse() {
        return toolUse;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ResponseContent && equalTo((ResponseContent) another);
    }

    private boolean equalTo(final ResponseContent another) {
        return Objects.equals(text, another.text) && Objects.equals(toolUse, another.toolUse);
    }

    @Override
    public int hashCode() {
        // Uses the same 33-multiplier hash, so two null fields give 5859909.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(text);
        h += (h << 5) + Objects.hashCode(toolUse);
        return h;
    }

    @Override
    public String toString() {
        return "Content{" + ", text=" + text + ", toolUse=" + toolUse + "}";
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
     * The builder class for {@link ResponseContent}.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String text;
        private ResponseToolUse toolUse;

        public Builder() {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Setting toolUse leaves text unchanged; the last call for each field wins.
         */
        public Builder toolUse(ResponseToolUse toolUse) {
            this.toolUse = toolUse;
            return this;
        }

        public ResponseContent build() {
            return new ResponseContent(this);
        }
    }
}
