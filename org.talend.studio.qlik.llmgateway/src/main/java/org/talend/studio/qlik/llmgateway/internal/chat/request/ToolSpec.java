/*
 * Describes one tool offered to the model and maps between the builder's flat parameters schema
 * and the nested inputSchema form. On write, the constructor wraps parameters under a "json" key.
 * On read, Jackson goes through the private inputSchema builder method, which unwraps that key
 * back into parameters. So a spec that is written and read back is equal to the original.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;
import java.util.Objects;

/**
 * A tool offered to the model, written as {"name": ..., "description": ..., "inputSchema": {"json":
 * <JSON schema of the arguments>}}.
 */
@JsonDeserialize(builder = ToolSpec.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ToolSpec {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String description;

    /**
     * The parameters' schema wrapped under "json"; null when no parameters were set.
     */
    @JsonProperty
    private final Map<String, Object> inputSchema;

    public ToolSpec(Builder builder) {
        name = builder.name;
        description = builder.description;
        // Map.of rejects null values, hence the null check; the result is an immutable one-entry
        // map. Example: parameters {"type": "object"} becomes {"json": {"type": "object"}}.
        inputSchema = builder.parameters == null ? null : Map.of("json", builder.parameters);
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ToolSpec && equalTo((ToolSpec) another);
    }

    private boolean equalTo(ToolSpec another) {
        // Compares the wrapped schemas, so two specs built from equal parameter maps are equal.
        return Objects.equals(name, another.name) && Objects.equals(description, another.description)
                && Objects.equals(inputSchema, another.inputSchema);
    }

    @Override
    public int hashCode() {
        // With all three fields null, the hash is 5381 * 33 * 33 * 33 = 193376997.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(name);
        h += (h << 5) + Objects.hashCode(description);
        h += (h << 5) + Objects.hashCode(inputSchema);
        return h;
    }

    @Override
    public String toString() {
        return "ToolSpec{name=" + name + ", description=" + description + ", inputSchema=" + inputSchema + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String name;

        private String description;

        private Map<String, Object> parameters;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * The map is stored, not copied, and is wrapped at build time.
         */
        public Builder parameters(Map<String, Object> parameters) {
            this.parameters = parameters;
            return this;
        }

        @JsonProperty("inputSchema")
        private Builder inputSchema(Map<String, Map<String, Object>> inputSchema) {
            this.parameters = inputSchema == null ? null : inputSchema.get("json");
            return this;
        }

        public ToolSpec build() {
            return new ToolSpec(this);
        }
    }
}
