/*
 * One content block of a request message: plain text, a tool use taken from a response, or a tool
 * result. Any mix of the three may be set, and NON_NULL leaves unset ones out of the JSON, so a
 * block with text only is written with just a text key. ToolResult.from builds blocks of this kind
 * holding only text. Instances cannot change once built and compare by all three values.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseToolUse;

@JsonDeserialize(builder = RequestContent.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RequestContent {

    @JsonProperty
    private final String text;

    @JsonProperty
    private final ResponseToolUse toolUse;

    @JsonProperty
    private final ToolResult toolResult;

    public RequestContent(Builder builder) {
        text = builder.text;
        toolUse = builder.toolUse;
        toolResult = builder.toolResult;
    }

    public String text() {
        return text;
    }

    public ResponseToolUse toolUse() {
        return toolUse;
    }

    public ToolResult toolResult() {
        return toolResult;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof RequestContent && equalTo((RequestContent) another);
    }

    /**
     * Uses Objects.equals on each value, so two blocks with all three values null are equal.
     */
    private boolean equalTo(RequestContent another) {
        return Objects.equals(text, another.text) && Objects.equals(toolUse, another.toolUse)
                && Objects.equals(toolResult, another.toolResult);
    }

    @Override
    public int hashCode() {
        // Computes h = 33 * h + hash for text, toolUse and toolResult in turn; with all three null
        // this gives 177573, then 5859909, then 193376997.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(text);
        h += (h << 5) + Objects.hashCode(toolUse);
        h += (h << 5) + Objects.hashCode(toolResult);
        return h;
    }

    @Override
    public String toString() {
        return "Content{, text=" + text + ", toolUse=" + toolUse + ", toolResult=" + toolResult + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Jackson calls text, toolUse and toolResult by their JSON key names and then build(),
     * skipping unknown keys.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String text;

        private ResponseToolUse toolUse;

        private ToolResult toolResult;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder toolUse(ResponseToolUse toolUse) {
            this.toolUse = toolUse;
            return this;
        }

        public Builder toolResult(ToolResult toolResult) {
            this.toolResult = toolResult;
            return this;
        }

        public RequestContent build() {
            return new RequestContent(this);
        }

    }

}
