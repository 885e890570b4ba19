/*
 * Carries the output of one tool call back to the model as the id of the tool use it answers plus
 * a list of content blocks. from(id, result) turns any result into a single text block. The
 * builder serves both direct callers and Jackson when reading JSON. The content list is stored as
 * the builder holds it, with no copy.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Objects;

import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils;

@JsonDeserialize(builder = ToolResult.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ToolResult {

    @JsonProperty
    private final String toolUseId;

    @JsonProperty
    private final List<RequestContent> content;

    public ToolResult(Builder builder) {
        toolUseId = builder.toolUseId;
        content = builder.content;
    }

    public String toolUseId() {
        return toolUseId;
    }

    public List<RequestContent> content() {
        return content;
    }

    /**
     * A null result becomes the empty string, and a String is kept as is; anything else is written
     * to JSON text with the shared OBJECT_MAPPER. For example, from("t1", null) yields content
     * with one block whose text is empty. Any failure while writing, even an Error, is rethrown as
     * IllegalArgumentException with the cause attached.
     */
    public static ToolResult from(String toolUseId, Object result) {
        RequestContent.Builder builder = RequestContent.builder();
        if (result == null) {
            result = "";
        }
        if (result instanceof String str) {
            builder.text(str);
        } else {
            try {
                String json = QlikLlmGatewayUtils.OBJECT_MAPPER.writeValueAsString(result);
                builder.text(json);
            } catch (Throwable e) {
                throw new IllegalArgumentException("Cannot convert result to String", e);
            }
        }

        // List.of gives an unmodifiable one-element list, so content built by this factory cannot
        // be changed later.
        return builder().toolUseId(toolUseId).content(List.of(builder.build())).build();
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ToolResult && equalTo((ToolResult) another);
    }

    private boolean equalTo(ToolResult another) {
        // Content lists compare element by element and in order.
        return Objects.equals(toolUseId, another.toolUseId) && Objects.equals(content, another.content);
    }

    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + Objects.hashCode(toolUseId);
        h += (h << 5) + Objects.hashCode(content);
        return h;
    }

    @Override
    public String toString() {
        return "Function{toolUseId=" + toolUseId + ", content=" + content + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String toolUseId;

        private List<RequestContent> content;

        public Builder toolUseId(String toolUseId) {
            this.toolUseId = toolUseId;
            return this;
        }

        /**
         * Stores the caller's list itself, so later changes to it show in every ToolResult built
         * from this builder.
         */
        public Builder content(List<RequestContent> content) {
            this.content = content;
            return this;
        }

        public ToolResult build() {
            return new ToolResult(this);
        }

    }

}
