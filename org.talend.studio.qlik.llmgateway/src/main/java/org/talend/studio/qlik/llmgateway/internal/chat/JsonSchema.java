/*
 * Holds a named JSON schema for structured output. It is built through its Builder and written by
 * Jackson with unset fields left out.
 */
package org.talend.studio.qlik.llmgateway.internal.chat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A named JSON schema for structured output; strict asks the model to follow it exactly.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class JsonSchema {

    @JsonProperty
    private final String name;
    @JsonProperty
    private final Boolean strict;
    @JsonProperty
    private final Map<String, Object> schema;

    /**
     * All three values may be null. With NON_NULL inclusion an unset field is simply absent, so
     * setting only name gives an object with just "name".
     */
    public JsonSchema(final Builder builder) {
        this.name = builder.name;
        this.strict = builder.strict;
        this.schema = builder.schema;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String name;
        private Boolean strict;
        private Map<String, Object> schema;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder strict(Boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder schema(Map<String, Object> schema) {
            this.schema = schema;
            return this;
        }

        public JsonSchema build() {
            return new JsonSchema(this);
        }
    }
}
