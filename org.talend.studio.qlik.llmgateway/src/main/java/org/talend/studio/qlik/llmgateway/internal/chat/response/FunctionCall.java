/*
 * Holds a tool call's function name and its arguments, kept as the raw JSON text the model
 * produced rather than parsed. Jackson reads it through the Builder. The class has no equals or
 * hashCode of its own, so instances compare by identity.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * The function of a {@link ToolCall}: its name and its arguments as JSON text.
 */
@JsonDeserialize(builder = FunctionCall.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class FunctionCall {

    @JsonProperty
    private final String name;
    @JsonProperty
    private final String arguments;

    public FunctionCall(final Builder builder) {
        this.name = builder.name;
        this.arguments = builder.arguments;
    }

    public String name() {
        return name;
    }

    /**
     * Returned as text; turning it into values is left to the caller.
     */
    public String arguments() {
        return arguments;
    }

    /**
     * Unknown fields are skipped on read; the builder is the only way Jackson creates instances.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String name;
        private String arguments;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder arguments(String arguments) {
            this.arguments = arguments;
            return this;
        }

        public FunctionCall build() {
            return new FunctionCall(this);
        }
    }
}
