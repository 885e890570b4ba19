/*
 * Holds immutable chat request settings that add gateway-specific options to langchain4j's common
 * parameters: several scan switches, system-prompt scanning, multimodal, stream report, caching, a
 * response version string and a free-form map of custom parameters. Instances are built only
 * through the nested Builder, and the private constructor reads the builder's fields. Merging goes
 * through overrideWith, which feeds this instance and then another into a fresh builder, so a
 * non-null later value wins and a null one keeps the earlier value. equals, hashCode and toString
 * cover both the inherited fields and the added ones.
 */
package org.talend.studio.qlik.llmgateway;

import dev.langchain4j.internal.Utils;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.DefaultChatRequestParameters;

import java.util.Map;
import java.util.Objects;

public class QlikLlmGatewayChatRequestParameters extends DefaultChatRequestParameters {

    /**
     * Built with nothing set, so every added field is null; used as an override source it leaves
     * those fields of a builder unchanged.
     */
    public static final QlikLlmGatewayChatRequestParameters EMPTY = builder().build();

    /**
     * Boxed Booleans rather than primitives, so null can mean "not set"; overrideWith relies on
     * that to fall back to the earlier value.
     */
    private final Boolean runPromptInjectionScan;
    private final Boolean runPiiScan;
    private final Boolean runInvisibleTextScan;
    private final Boolean runSecretsScan;
    private final Boolean scanSystemPrompt;
    private final Boolean multimodal;
    private final Boolean streamReport;
    private final Boolean enableCache;
    private final Map<String, Object> customParameters;
    private final String streamResponseVersion;

    /**
     * Private, so Builder.build is the only way to create an instance; super(builder) fills the
     * common fields first.
     */
    private QlikLlmGatewayChatRequestParameters(Builder builder) {
        super(builder);
        this.runPromptInjectionScan = builder.runPromptInjectionScan;
        this.runPiiScan = builder.runPiiScan;
        this.runInvisibleTextScan = builder.runInvisibleTextScan;
        this.runSecretsScan = builder.runSecretsScan;
        this.scanSystemPrompt = builder.scanSystemPrompt;
        this.multimodal = builder.multimodal;
        this.streamReport = builder.streamReport;
        this.enableCache = builder.enableCache;
        this.streamResponseVersion = builder.streamResponseVersion;
        // The map is passed through Utils.copy instead of being stored as the builder's own
        // reference.
        this.customParameters = Utils.copy(builder.customParameters);
    }

    public Boolean runPromptInjectionScan() {
        return runPromptInjectionScan;
    }

    public Boolean runPiiScan() {
        return runPiiScan;
    }

    public Boolean runInvisibleTextScan() {
        return runInvisibleTextScan;
    }

    public Boolean runSecretsScan() {
        return runSecretsScan;
    }

    public Boolean scanSystemPrompt() {
        return scanSystemPrompt;
    }

    public Boolean enableCache() {
        return enableCache;
    }

    public Boolean multimodal() {
        return multimodal;
    }

    public Boolean streamReport() {
        return streamReport;
    }

    public String streamResponseVersion() {
        return streamResponseVersion;
    }

    public Map<String, Object> customParameters() {
        return customParameters;
    }

    @Override
    public QlikLlmGatewayChatRequestParameters overrideWith(ChatRequestParameters that) {
        // Order matters. If this has runPiiScan=true and that has null, the result keeps true. If
        // that has false, the result is false. If that is not this class, only the common fields
        // can change.
        return QlikLlmGatewayChatRequestParameters.builder()
                .overrideWith(this)
                .overrideWith(that)
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means an instance of a subclass or of the parent class never
        // compares equal. super.equals then compares the inherited fields.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        QlikLlmGatewayChatRequestParameters that = (QlikLlmGatewayChatRequestParameters) o;
        return Objects.equals(this.runPromptInjectionScan, that.runPromptInjectionScan) &&
                Objects.equals(this.runPiiScan, that.runPiiScan) &&
                Objects.equals(this.runInvisibleTextScan, that.runInvisibleTextScan) &&
                Objects.equals(this.runSecretsScan, that.runSecretsScan) &&
                Objects.equals(this.scanSystemPrompt, that.scanSystemPrompt) &&
                Objects.equals(this.multimodal, that.multimodal) &&
                Objects.equals(this.streamReport, that.streamReport) &&
                Objects.equals(this.enableCache, that.enableCache) &&
                Objects.equals(this.streamResponseVersion, that.streamResponseVersion) &&
                Objects.equals(this.customParameters, that.customParameters);
    }

    @Override
    public int hashCode() {
        // Includes super.hashCode and the same added fields that equals compares, so equal
        // instances hash alike.
        return Objects.hash(super.hashCode(), runPromptInjectionScan, runPiiScan, runInvisibleTextScan, runSecretsScan,
                scanSystemPrompt, multimodal, enableCache, streamReport, streamResponseVersion, customParameters);
    }

    @Override
    public String toString() {
        // Inherited values come from their accessors. modelName is wrapped by Utils.quoted, and
        // customParameters is read from the field directly.
        return "QlikLlmGatewayChatRequestParameters{" +
                "modelName=" + Utils.quoted(modelName()) +
                ", temperature=" + temperature() +
                ", topP=" + topP() +
                ", topK=" + topK() +
                ", frequencyPenalty=" + frequencyPenalty() +
                ", presencePenalty=" + presencePenalty() +
                ", maxOutputTokens=" + maxOutputTokens() +
                ", stopSequences=" + stopSequences() +
                ", toolSpecifications=" + toolSpecifications() +
                ", toolChoice=" + toolChoice() +
                ", responseFormat=" + responseFormat() +
                ", runPromptInjectionScan=" + runPromptInjectionScan() +
                ", runPiiScan=" + runPiiScan() +
                ", runInvisibleTextScan=" + runInvisibleTextScan() +
                ", runSecretsScan=" + runSecretsScan() +
                ", scanSystemPrompt=" + scanSystemPrompt() +
                ", enableCache=" + enableCache() +
                ", streamReport=" + streamReport() +
                ", streamResponseVersion=" + streamResponseVersion() +
                ", multimodal=" + multimodal() +
                ", customParameters=" + customParameters +
                "}";
    }

    public static QlikLlmGatewayChatRequestParameters.Builder builder() {
        return new QlikLlmGatewayChatRequestParameters.Builder();
    }

    /**
     * The self-typed generic parent makes inherited setters return this Builder, so common and
     * gateway-specific setters can be chained in any order.
     */
    public static class Builder extends DefaultChatRequestParameters.Builder<Builder> {
        private Boolean runPromptInjectionScan;
        private Boolean runPiiScan;
        private Boolean runInvisibleTextScan;
        private Boolean runSecretsScan;
        private Boolean scanSystemPrompt;
        private Boolean multimodal;
        private Boolean streamReport;
        private Boolean enableCache;
        private String streamResponseVersion;
        private Map<String, Object> customParameters;

        @Override
        public Builder overrideWith(ChatRequestParameters parameters) {
            // The parent merges the common fields first, whatever the runtime type of parameters.
            super.overrideWith(parameters);
            // The added fields are read only from an instance of this class. Any other
            // ChatRequestParameters leaves them as they are in the builder.
            if (parameters instanceof QlikLlmGatewayChatRequestParameters) {
                QlikLlmGatewayChatRequestParameters qlikLlmGatewayParameters = (QlikLlmGatewayChatRequestParameters) parameters;
                // getOrDefault returns the builder's current value when the incoming one is null.
                // A set value, even false, therefore replaces it, and a null never clears it.
                runPromptInjectionScan(Utils.getOrDefault(qlikLlmGatewayParameters.runPromptInjectionScan(), runPromptInjectionScan));
                runPiiScan(Utils.getOrDefault(qlikLlmGatewayParameters.runPiiScan(), runPiiScan));
                runInvisibleTextScan(Utils.getOrDefault(qlikLlmGatewayParameters.runInvisibleTextScan(), runInvisibleTextScan));
                runSecretsScan(Utils.getOrDefault(qlikLlmGatewayParameters.runSecretsScan(), runSecretsScan));
                scanSystemPrompt(Utils.getOrDefault(qlikLlmGatewayParameters.scanSystemPrompt(), scanSystemPrompt));
                enableCache(Utils.getOrDefault(qlikLlmGatewayParameters.enableCache(), enableCache));
                multimodal(Utils.getOrDefault(qlikLlmGatewayParameters.multimodal(), multimodal));
                streamReport(Utils.getOrDefault(qlikLlmGatewayParameters.streamReport(), streamReport));
                streamResponseVersion(Utils.getOrDefault(qlikLlmGatewayParameters.streamResponseVersion(), streamResponseVersion));
                // The map is replaced as a whole, not merged key by key. An earlier {a=1} followed
                // by a later {b=2} yields {b=2}, while a later null keeps {a=1}.
                customParameters(Utils.getOrDefault(qlikLlmGatewayParameters.customParameters(), customParameters));
            }
            return this;
        }

        /**
         * Stores the name's toString form through the inherited String setter. A null argument
         * sets a null model name instead of failing.
         */
        public Builder modelName(QlikLlmGatewayChatModelName modelName) {
            return super.modelName(modelName == null ? null : modelName.toString());
        }

        public Builder runPromptInjectionScan(Boolean runPromptInjectionScan) {
            this.runPromptInjectionScan = runPromptInjectionScan;
            return this;
        }

        public Builder runPiiScan(Boolean runPiiScan) {
            this.runPiiScan = runPiiScan;
            return this;
        }

        public Builder runInvisibleTextScan(Boolean runInvisibleTextScan) {
            this.runInvisibleTextScan = runInvisibleTextScan;
            return this;
        }

        public Builder runSecretsScan(Boolean runSecretsScan) {
            this.runSecretsScan = runSecretsScan;
            return this;
        }

        public Builder scanSystemPrompt(Boolean scanSystemPrompt) {
            this.scanSystemPrompt = scanSystemPrompt;
            return this;
        }

        public Builder multimodal(Boolean multimodal) {
            this.multimodal = multimodal;
            return this;
        }

        public Builder enableCache(Boolean enableCache) {
            this.enableCache = enableCache;
            return this;
        }

        /**
         * Keeps the caller's reference as given until build runs, so changes made to the map
         * before build are picked up.
         */
        public Builder customParameters(Map<String, Object> customParameters) {
            this.customParameters = customParameters;
            return this;
        }

        public Builder streamReport(Boolean streamReport) {
            this.streamReport = streamReport;
            return this;
        }

        public Builder streamResponseVersion(String streamResponseVersion) {
            this.streamResponseVersion = streamResponseVersion;
            return this;
        }

        @Override
        public QlikLlmGatewayChatRequestParameters build() {
            // Each call creates a new instance from the builder's current fields. The builder
            // keeps its values, so building again without changes gives an equal object.
            return new QlikLlmGatewayChatRequestParameters(this);
        }
    }
}
