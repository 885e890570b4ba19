/*
 * Wraps one ToolSpec as an entry of a chat request's tool list, written as an object with a
 * toolSpec key. from(spec) or the builder creates it. Jackson reads it back through the builder,
 * whose function method is bound to the toolSpec key.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

@JsonDeserialize(builder = Tool.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tool implements ToolObject {

    @JsonProperty
    private final ToolSpec toolSpec;

    public Tool(Builder builder) {
        toolSpec = builder.toolSpec;
    }

    /**
     * Returns the ToolSpec; this accessor's name differs from the JSON key toolSpec.
     */
    public ToolSpec function() {
        return toolSpec;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof Tool && equalTo((Tool) another);
    }

    private boolean equalTo(Tool another) {
        return Objects.equals(toolSpec, another.toolSpec);
    }

    @Override
    public int hashCode() {
        int h = 5381;
        // Computes h = 33 * 5381 + hash of toolSpec, so a null spec gives 177573.
        h += (h << 5) + Objects.hashCode(toolSpec);
        return h;
    }

    @Override
    public String toString() {
        return "Tool{, function=" + toolSpec + "}";
    }

    public static Tool from(ToolSpec toolSpec) {
        return new Builder().function(toolSpec).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private ToolSpec toolSpec;

        /**
         * Without this annotation Jackson would look for a function key, because withPrefix ""
         * binds builder methods by their own names.
         */
        @JsonProperty("toolSpec")
        public Builder function(ToolSpec toolSpec) {
            this.toolSpec = toolSpec;
            return this;
        }

        public Tool build() {
            return new Tool(this);
        }

    }

}
