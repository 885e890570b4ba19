/*
 * Holds the response format sent with a chat request, filled through its Builder and fixed after
 * that, since both fields are final. It is only written out as JSON, never read. Null fields are
 * left out, so a format with only a type set carries no schema entry.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.talend.studio.qlik.llmgateway.internal.chat.JsonSchema;

/**
 * Structured output asked of the model: plain JSON, or JSON following the given schema.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ResponseFormat {

    @JsonProperty
    private final ResponseFormatType type;
    /**
     * Only meaningful with the schema type; nothing here checks that type and schema agree.
     */
    @JsonProperty
    private final JsonSchema jsonSchema;

    public ResponseFormat(final Builder builder) {
        this.type = builder.type;
        this.jsonSchema = builder.jsonSchema;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private ResponseFormatType type;
        private JsonSchema jsonSchema;

        public Builder type(ResponseFormatType type) {
            this.type = type;
            return this;
        }

        public Builder jsonSchema(JsonSchema jsonSchema) {
            this.jsonSchema = jsonSchema;
            return this;
        }

        public ResponseFormat build() {
            return new ResponseFormat(this);
        }
    }
}
