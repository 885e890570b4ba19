/*
 * Models a tool call that is both read from and written to JSON. Jackson builds it through
 * Builder, matching JSON names to the builder's same-named methods and skipping unknown fields,
 * and writes it without null fields. The input is kept as an untyped Object, so it may hold a
 * parsed structure or a string, and inputStr turns either into JSON text. Equality and hashing
 * cover all three fields.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils;

/**
 * A tool call, written as {"toolUseId": ..., "name": ..., "input": ...}. In a message the input
 * is the arguments object; in a streamed delta it is a fragment of the arguments' JSON text.
 */
@JsonDeserialize(builder = ResponseToolUse.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ResponseToolUse {

    @JsonProperty
    private final String toolUseId;
    @JsonProperty
    private final String name;
    /**
     * Left untyped, so Jackson fills it with whatever the JSON value was, for example a map for an
     * object or a string for a text fragment.
     */
    @JsonProperty
    private final Object input;

    public ResponseToolUse(final Builder builder) {
        this.toolUseId = builder.toolUseId;
        this.name = builder.name;
        this.input = builder.input;
    }

    public String toolUseId() {
        return toolUseId;
    }

    public String name() {
        return name;
    }

    /**
     * The input as JSON text: a string input (a streamed fragment) is returned as is, anything
     * else is written as JSON, and a missing input gives null.
     */
    public String inputStr() {
        // The instanceof test is false for null, so null is checked first; the cast then returns
        // null or the string unchanged.
        if (input == null || input instanceof String) {
            return (String) input;
        }
        try {
            return QlikLlmGatewayUtils.OBJECT_MAPPER.writeValueAsString(input);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot convert tool input to JSON", e);
        }
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ResponseToolUse && equalTo((ResponseToolUse) another);
    }

    private boolean equalTo(final ResponseToolUse another) {
        // A string input and an object input with the same JSON text are not equal, because input
        // is compared with its own equals.
        return Objects.equals(toolUseId, another.toolUseId) && Objects.equals(name, another.name)
                && Objects.equals(input, another.input);
    }

    @Override
    public int hashCode() {
        // Each step computes h*33 plus the field's hash and wraps on int overflow; with all fields
        // null the result is 5381*33*33*33 = 193376997.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(toolUseId);
        h += (h << 5) + Objects.hashCode(name);
        h += (h << 5) + Objects.hashCode(input);
        return h;
    }

    @Override
    public String toString() {
        return "ResponseToolUse{toolUseId=" + toolUseId + ", name=" + name + ", input=" + input + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String toolUseId;
        private String name;
        private Object input;

        public Builder toolUseId(String toolUseId) {
            this.toolUseId = toolUseId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder input(Object input) {
            this.input = input;
            return this;
        }

        public ResponseToolUse build() {
            return new ResponseToolUse(this);
        }
    }
}
