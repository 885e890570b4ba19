/*
 * Carries the token counts of a gateway response in both directions through JSON. Jackson builds
 * it through Builder from same-named properties and drops unknown ones; when written, any count
 * that is null is left out. Counts are boxed, so an absent figure stays null instead of reading as
 * zero. Instances are fixed after build, and equality, hashing and toString cover all five counts.
 */
package org.talend.studio.qlik.llmgateway.internal.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * Token counts of a gateway response. promptTokens includes the cached input tokens, which are
 * also given on their own as cacheReadInputTokens.
 */
@JsonDeserialize(builder = Usage.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Usage {

    /**
     * Null when the gateway sent no such count; no count is derived from the others here, so
     * totalTokens is taken exactly as sent.
     */
    @JsonProperty
    private final Integer promptTokens;
    @JsonProperty
    private final Integer completionTokens;
    @JsonProperty
    private final Integer totalTokens;
    /**
     * Neither cache figure is added to or subtracted from promptTokens by this class.
     */
    @JsonProperty
    private final Integer cacheReadInputTokens;
    @JsonProperty
    private final Integer cacheWriteInputTokens;

    public Usage(final Builder builder) {
        this.promptTokens = builder.promptTokens;
        this.completionTokens = builder.completionTokens;
        this.totalTokens = builder.totalTokens;
        this.cacheReadInputTokens = builder.cacheReadInputTokens;
        this.cacheWriteInputTokens = builder.cacheWriteInputTokens;
    }

    public Integer promptTokens() {
        return promptTokens;
    }

    public Integer completionTokens() {
        return completionTokens;
    }

    public Integer totalTokens() {
        return totalTokens;
    }

    public Integer cacheReadInputTokens() {
        return cacheReadInputTokens;
    }

    public Integer cacheWriteInputTokens() {
        return cacheWriteInputTokens;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof Usage && equalTo((Usage) another);
    }

    private boolean equalTo(final Usage another) {
        // Objects.equals makes a null count equal only another null count, so a zero differs from
        // a missing count.
        return Objects.equals(promptTokens, another.promptTokens)
                && Objects.equals(completionTokens, another.completionTokens)
                && Objects.equals(totalTokens, another.totalTokens)
                && Objects.equals(cacheReadInputTokens, another.cacheReadInputTokens)
                && Objects.equals(cacheWriteInputTokens, another.cacheWriteInputTokens);
    }

    @Override
    public int hashCode() {
        // Each step computes h*33 plus the field's hash, so field order matters; over five fields
        // the powers of 33 pass the int range and wrap silently, which only changes how hash
        // values spread.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(promptTokens);
        h += (h << 5) + Objects.hashCode(completionTokens);
        h += (h << 5) + Objects.hashCode(totalTokens);
        h += (h << 5) + Objects.hashCode(cacheReadInputTokens);
        h += (h << 5) + Objects.hashCode(cacheWriteInputTokens);
        return h;
    }

    @Override
    public String toString() {
        return "Usage{promptTokens=" + promptTokens + ", completionTokens=" + completionTokens + ", totalTokens="
                + totalTokens + ", cacheReadInputTokens=" + cacheReadInputTokens + ", cacheWriteInputTokens="
                + cacheWriteInputTokens + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The empty prefix makes the builder setters answer to the JSON names; a count absent from the
     * JSON keeps its null default.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private Integer promptTokens;
        private Integer completionTokens;
        private Integer totalTokens;
        private Integer cacheReadInputTokens;
        private Integer cacheWriteInputTokens;

        public Builder promptTokens(Integer promptTokens) {
            this.promptTokens = promptTokens;
            return this;
        }

        public Builder completionTokens(Integer completionTokens) {
            this.completionTokens = completionTokens;
            return this;
        }

        public Builder totalTokens(Integer totalTokens) {
            this.totalTokens = totalTokens;
            return this;
        }

        public Builder cacheReadInputTokens(Integer cacheReadInputTokens) {
            this.cacheReadInputTokens = cacheReadInputTokens;
            return this;
        }

        public Builder cacheWriteInputTokens(Integer cacheWriteInputTokens) {
            this.cacheWriteInputTokens = cacheWriteInputTokens;
            return this;
        }

        /**
         * build copies the builder's current values into a new Usage, so a later setter call on
         * the same builder does not change instances already built.
         */
        public Usage build() {
            return new Usage(this);
        }
    }
}
