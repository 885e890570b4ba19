/*
 * Cache marker that holds a single CachePoint and can be placed in a chat request's system list,
 * its message list or its tool list, since it implements all three marker interfaces. It is
 * created with from(type) or the builder, and Jackson reads it back through the same builder.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * NON_NULL drops a null cachePoint, so a Cache built without a type is written as an empty object.
 */
@JsonDeserialize(builder = Cache.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Cache implements SystemMessageObject, MessageObject, ToolObject {

    @JsonProperty
    private final CachePoint cachePoint;

    public Cache(Builder builder) {
        cachePoint = builder.cachePoint;
    }

    public CachePoint type() {
        return cachePoint;
    }

    public static Cache from(CachePoint type) {
        return builder().type(type).build();
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof Cache && equalTo((Cache) another);
    }

    private boolean equalTo(Cache another) {
        return Objects.equals(cachePoint, another.cachePoint);
    }

    @Override
    public int hashCode() {
        // Computes h = 33 * 5381 + hash of cachePoint, so a null cachePoint gives 177573.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(cachePoint);
        return h;
    }

    @Override
    public String toString() {
        return "Cache{cachePoint=" + cachePoint + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private CachePoint cachePoint;

        /**
         * Binds the JSON key cachePoint to this method, whose own name differs from the property;
         * without it Jackson would look for a key named type.
         */
        @JsonProperty("cachePoint")
        public Builder type(CachePoint type) {
            cachePoint = type;
            return this;
        }

        public Cache build() {
            return new Cache(this);
        }

    }

}
