/*
 * Adds an InputTokensDetails to langchain4j's TokenUsage to hold the cached input count, and
 * instances are never changed after they are built. add makes a new instance whose three counts
 * are summed with the inherited sum helper. The details are merged: kept from whichever side has
 * them and summed when both do. The response metadata converts plain usages into this type, but
 * those conversions carry no details.
 */
package org.talend.studio.qlik.llmgateway;

import dev.langchain4j.model.output.TokenUsage;

import java.util.Objects;

/**
 * Token usage reported by the gateway, with the number of input tokens served from the prompt
 * cache. Adding two usages keeps this type, so cached tokens survive the sums langchain4j makes.
 */
public class QlikLlmGatewayTokenUsage extends TokenUsage {

    /**
     * Null when no cached count was given; add then takes the other side's details.
     */
    private final InputTokensDetails inputTokensDetails;

    private QlikLlmGatewayTokenUsage(Builder builder) {
        super(builder.inputTokenCount, builder.outputTokenCount, builder.totalTokenCount);
        this.inputTokensDetails = builder.inputTokensDetails;
    }

    public InputTokensDetails inputTokensDetails() {
        return inputTokensDetails;
    }

    /**
     * Sums the counts and the cached tokens. A plain TokenUsage adds its counts only.
     */
    @Override
    public QlikLlmGatewayTokenUsage add(TokenUsage that) {
        // Adding null returns this same instance rather than a copy.
        if (that == null) {
            return this;
        }
        // Input 100 with 40 cached, plus input 50 with 10 cached, gives input 150 with 50 cached;
        // output and total are summed the same way.
        return builder().inputTokenCount(sum(inputTokenCount(), that.inputTokenCount()))
                .inputTokensDetails(addInputTokensDetails(that))
                .outputTokenCount(sum(outputTokenCount(), that.outputTokenCount()))
                .totalTokenCount(sum(totalTokenCount(), that.totalTokenCount())).build();
    }

    private InputTokensDetails addInputTokensDetails(TokenUsage that) {
        // A plain TokenUsage, or one without details, adds nothing cached, so this side's details,
        // which may be null, are kept.
        if (!(that instanceof QlikLlmGatewayTokenUsage other) || other.inputTokensDetails == null) {
            return inputTokensDetails;
        }
        // Only the other side has details, so its object is reused as it is.
        if (inputTokensDetails == null) {
            return other.inputTokensDetails;
        }
        // Both sides have details, so a new object holds the summed cached counts.
        return InputTokensDetails.builder()
                .cachedTokens(sum(inputTokensDetails.cachedTokens(), other.inputTokensDetails.cachedTokens())).build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class plus equal base counts, so a plain TokenUsage with the
        // same counts never equals this one.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        return Objects.equals(inputTokensDetails, ((QlikLlmGatewayTokenUsage) o).inputTokensDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), inputTokensDetails);
    }

    @Override
    public String toString() {
        return "QlikLlmGatewayTokenUsage{inputTokenCount=" + inputTokenCount() + ", inputTokensDetails="
                + inputTokensDetails + ", outputTokenCount=" + outputTokenCount() + ", totalTokenCount="
                + totalTokenCount() + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Separate from the parent's builder; any field can be left null and is passed as it is to the
     * TokenUsage constructor.
     */
    public static class Builder {

        private Integer inputTokenCount;
        private InputTokensDetails inputTokensDetails;
        private Integer outputTokenCount;
        private Integer totalTokenCount;

        public Builder inputTokenCount(Integer inputTokenCount) {
            this.inputTokenCount = inputTokenCount;
            return this;
        }

        public Builder inputTokensDetails(InputTokensDetails inputTokensDetails) {
            this.inputTokensDetails = inputTokensDetails;
            return this;
        }

        public Builder outputTokenCount(Integer outputTokenCount) {
            this.outputTokenCount = outputTokenCount;
            return this;
        }

        public Builder totalTokenCount(Integer totalTokenCount) {
            this.totalTokenCount = totalTokenCount;
            return this;
        }

        public QlikLlmGatewayTokenUsage build() {
            return new QlikLlmGatewayTokenUsage(this);
        }
    }

    /**
     * Input tokens read from the gateway's prompt cache.
     */
    public static class InputTokensDetails {

        /**
         * Null when the response gave no cached count.
         */
        private final Integer cachedTokens;

        private InputTokensDetails(Builder builder) {
            this.cachedTokens = builder.cachedTokens;
        }

        public Integer cachedTokens() {
            return cachedTokens;
        }

        @Override
        public boolean equals(Object o) {
            // The pattern match also returns false for null or any other type.
            return o instanceof InputTokensDetails other && Objects.equals(cachedTokens, other.cachedTokens);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(cachedTokens);
        }

        @Override
        public String toString() {
            return "InputTokensDetails{cachedTokens=" + cachedTokens + "}";
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {

            private Integer cachedTokens;

            public Builder cachedTokens(Integer cachedTokens) {
                this.cachedTokens = cachedTokens;
                return this;
            }

            public InputTokensDetails build() {
                return new InputTokensDetails(this);
            }
        }
    }
}
