/*
 * Models a function-style tool call read from JSON. Jackson builds it through Builder, whose
 * methods carry the JSON names, and ignores unknown fields; when written back, null fields are
 * left out.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A function-style tool call: its id and the function called.
 */
@JsonDeserialize(builder = ToolCall.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ToolCall {

    @JsonProperty
    private final String id;
    /**
     * Stays null when the JSON has no function, so callers of function() must allow for null.
     */
    @JsonProperty
    private final FunctionCall function;

    public ToolCall(final Builder builder) {
        this.id = builder.id;
        this.function = builder.function;
    }

    public String id() {
        return id;
    }

    public FunctionCall function() {
        return function;
    }

    /**
     * The empty prefix lets Jackson call id(...) and function(...) for the JSON properties of the
     * same names.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String id;
        private FunctionCall function;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder function(FunctionCall function) {
            this.function = function;
            return this;
        }

        public ToolCall build() {
            return new ToolCall(this);
        }
    }
}
