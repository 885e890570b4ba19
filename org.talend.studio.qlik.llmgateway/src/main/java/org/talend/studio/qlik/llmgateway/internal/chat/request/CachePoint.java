/*
 * Value object for a cache marker, built through a Builder that Jackson also uses when reading it.
 * Equality, hash and text form depend on type alone.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * Marks the end of a prompt prefix the gateway may cache, written as {"type": "default"} inside
 * a {@link Cache} entry.
 */
@JsonDeserialize(builder = CachePoint.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class CachePoint {

    @JsonProperty
    private final String type;

    public CachePoint(Builder builder) {
        type = builder.type;
    }

    /**
     * Shortcut for the one-field builder; a null type gives an entry written as {}.
     */
    public static CachePoint from(String type) {
        return new Builder().type(type).build();
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        // Two points are equal exactly when their types are equal, and two null types count as
        // equal.
        return another instanceof CachePoint && Objects.equals(type, ((CachePoint) another).type);
    }

    @Override
    public int hashCode() {
        int h = 5381;
        // Multiplies by 33 and adds, as the other value types do. With a null type the hash is
        // 5381 * 33 = 177573.
        h += (h << 5) + Objects.hashCode(type);
        return h;
    }

    @Override
    public String toString() {
        return "CachePoint{type=" + type + "}";
    }

    /**
     * The empty prefix lets Jackson call type(...) by the JSON key; unknown fields are skipped
     * rather than failing the read.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String type;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public CachePoint build() {
            return new CachePoint(this);
        }
    }
}
