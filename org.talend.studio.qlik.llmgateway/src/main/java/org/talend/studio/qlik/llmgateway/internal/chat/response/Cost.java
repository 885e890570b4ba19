/*
 * Carries a token cost breakdown of input, output and total amounts, each held as a String exactly
 * as received rather than parsed into a number. Jackson creates it through the Builder, ignoring
 * unknown JSON properties, and the constructor copies the three values. Fields left null are
 * omitted on serialization, and equality and hashing use all three values.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * Represents a cost breakdown for tokens
 */
@JsonDeserialize(builder = Cost.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Cost {

    /**
     * A String keeps whatever text the JSON supplied. No arithmetic or format check is done here,
     * so totalCost is not derived from the other two values.
     */
    @JsonProperty
    private final String inputCost;
    @JsonProperty
    private final String outputCost;
    @JsonProperty
    private final String totalCost;

    public Cost(final Builder builder) {
        this.inputCost = builder.inputCost;
        this.outputCost = builder.outputCost;
        this.totalCost = builder.totalCost;
    }

    public String inputCost() {
        return inputCost;
    }

    public String outputCost() {
        return outputCost;
    }

    public String totalCost() {
        return totalCost;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof Cost && equalTo((Cost) another);
    }

    private boolean equalTo(final Cost another) {
        return Objects.equals(inputCost, another.inputCost)
                && Objects.equals(outputCost, another.outputCost)
                && Objects.equals(totalCost, another.totalCost);
    }

    @Override
    public int hashCode() {
        // The running value is multiplied by 33 and each field hash is added. With all three
        // fields null the result is 5381 * 33 * 33 * 33 = 193376997, which still fits in an int.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(inputCost);
        h += (h << 5) + Objects.hashCode(outputCost);
        h += (h << 5) + Objects.hashCode(totalCost);
        return h;
    }

    @Override
    public String toString() {
        return "ChatCompletionChoice{" + "inputCost=" + inputCost + ", outputCost=" + outputCost + ", totalCost=" + totalCost + "}";
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder class for {@link Cost}.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String inputCost;
        private String outputCost;
        private String totalCost;

        public Builder() {
        }

        /**
         * Each setter overwrites the earlier value and returns the builder, so calls chain in any
         * order.
         */
        public Builder inputCost(String inputCost) {
            this.inputCost = inputCost;
            return this;
        }

        public Builder outputCost(String outputCost) {
            this.outputCost = outputCost;
            return this;
        }

        public Builder totalCost(String totalCost) {
            this.totalCost = totalCost;
            return this;
        }

        /**
         * Builds from the current values; no field is required.
         */
        public Cost build() {
            return new Cost(this);
        }
    }
}
