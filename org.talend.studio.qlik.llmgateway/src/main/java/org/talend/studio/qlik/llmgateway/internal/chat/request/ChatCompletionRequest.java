/*
 * Immutable request for a chat completion, built through its nested Builder and written to or read
 * from JSON by Jackson. Callers set the model, a system list, a message list and optional flags on
 * the builder, then call build(). The constructor copies the system and message lists, so later
 * builder changes do not reach an already built request. Jackson reads JSON by calling the
 * builder's property-named methods and then build(), and writes it from the annotated fields plus
 * the flattened custom parameter map. Each list accepts only objects that implement its marker
 * interface, and a Cache fits all three lists.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.talend.studio.qlik.llmgateway.internal.chat.response.AssistantMessage;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseContent;

/**
 * Under NON_EMPTY, null fields, empty lists and an empty or null parameter map are left out of the
 * JSON, so a request built with no system prompt has no system key at all.
 */
@JsonDeserialize(builder = ChatCompletionRequest.Builder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class ChatCompletionRequest {

    @JsonProperty
    private final String model;

    /**
     * Never null after construction, because the constructor turns a missing builder list into an
     * empty ArrayList, which NON_EMPTY then omits.
     */
    @JsonProperty
    private final List<SystemMessageObject> system;

    /**
     * Same rule as system: never null, and when empty it is dropped from the JSON.
     */
    @JsonProperty
    private final List<MessageObject> messages;

    @JsonProperty
    private final Double temperature;

    @JsonProperty
    private final Boolean stream;

    @JsonProperty
    private final Boolean runPromptInjectionScan;

    @JsonProperty
    private final Boolean runPiiScan;

    @JsonProperty
    private final Boolean runInvisibleTextScan;

    @JsonProperty
    private final Boolean runSecretsScan;

    @JsonProperty
    private final Boolean scanSystemPrompt;

    @JsonProperty
    private final Boolean multimodal;

    /**
     * Unlike system and messages, this may be null, and it holds the builder's unmodifiable
     * wrapper directly rather than a copy.
     */
    @JsonProperty
    private final List<ToolObject> tools;

    @JsonProperty
    private final Boolean streamReport;

    @JsonProperty
    private final String streamResponseVersion;

    private final Map<String, Object> customParameters;

    /**
     * Called from build(). Copying system and messages here means a builder that is reused after
     * build() cannot change an earlier request, while tools and customParameters are taken by
     * reference.
     */
    public ChatCompletionRequest(Builder builder) {
        model = builder.model;
        system = builder.system == null ? new ArrayList<>() : new ArrayList<>(builder.system);
        messages = builder.messages == null ? new ArrayList<>() : new ArrayList<>(builder.messages);
        temperature = builder.temperature;
        stream = builder.stream;
        streamReport = builder.streamReport;
        streamResponseVersion = builder.streamResponseVersion;
        tools = builder.tools;
        runPromptInjectionScan = builder.runPromptInjectionScan;
        runPiiScan = builder.runPiiScan;
        runInvisibleTextScan = builder.runInvisibleTextScan;
        runSecretsScan = builder.runSecretsScan;
        scanSystemPrompt = builder.scanSystemPrompt;
        multimodal = builder.multimodal;
        customParameters = builder.customParameters;
    }

    public String model() {
        return model;
    }

    /**
     * Returns the request's own ArrayList, not a copy, so adding to it changes this request, its
     * equality and its hash.
     */
    public List<SystemMessageObject> system() {
        return system;
    }

    public List<MessageObject> messages() {
        return messages;
    }

    public Double temperature() {
        return temperature;
    }

    public Boolean stream() {
        return stream;
    }

    public Boolean streamReport() {
        return streamReport;
    }

    public String streamResponseVersion() {
        return streamResponseVersion;
    }

    public List<ToolObject> tools() {
        return tools;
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

    public Boolean multimodal() {
        return multimodal;
    }

    /**
     * Jackson merges this map's entries into the top-level JSON object; for example a map of seed
     * to 7 adds a seed key beside model. A null map adds nothing. On reading, such keys are not
     * gathered back into this map, because the builder has no any-setter and ignores unknown
     * properties.
     */
    @JsonAnyGetter
    public Map<String, Object> customParameters() {
        return customParameters;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ChatCompletionRequest && equalTo((ChatCompletionRequest) another);
    }

    /**
     * Compares all fifteen properties, with the lists and the map compared by content, so two
     * requests built separately from the same values are equal.
     */
    private boolean equalTo(ChatCompletionRequest another) {
        return Objects.equals(model, another.model) && Objects.equals(system, another.system)
                && Objects.equals(messages, another.messages) && Objects.equals(temperature, another.temperature)
                && Objects.equals(stream, another.stream) && Objects.equals(streamReport, another.streamReport)
                && Objects.equals(streamResponseVersion, another.streamResponseVersion)
                && Objects.equals(tools, another.tools)
                && Objects.equals(runInvisibleTextScan, another.runInvisibleTextScan)
                && Objects.equals(runPiiScan, another.runPiiScan)
                && Objects.equals(runPromptInjectionScan, another.runPromptInjectionScan)
                && Objects.equals(runSecretsScan, another.runSecretsScan)
                && Objects.equals(scanSystemPrompt, another.scanSystemPrompt)
                && Objects.equals(multimodal, another.multimodal)
                && Objects.equals(customParameters, another.customParameters);
    }

    @Override
    public int hashCode() {
        // Each step computes h = 33 * h + hash of the next field, covering the same fifteen fields
        // as equalTo, and int overflow simply wraps. The first step gives 5381 + (5381 << 5) +
        // hash = 177573 + hash of model.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(model);
        h += (h << 5) + Objects.hashCode(system);
        h += (h << 5) + Objects.hashCode(messages);
        h += (h << 5) + Objects.hashCode(temperature);
        h += (h << 5) + Objects.hashCode(stream);
        h += (h << 5) + Objects.hashCode(streamReport);
        h += (h << 5) + Objects.hashCode(streamResponseVersion);
        h += (h << 5) + Objects.hashCode(tools);
        h += (h << 5) + Objects.hashCode(runInvisibleTextScan);
        h += (h << 5) + Objects.hashCode(runPiiScan);
        h += (h << 5) + Objects.hashCode(runPromptInjectionScan);
        h += (h << 5) + Objects.hashCode(runSecretsScan);
        h += (h << 5) + Objects.hashCode(scanSystemPrompt);
        h += (h << 5) + Objects.hashCode(multimodal);
        h += (h << 5) + Objects.hashCode(customParameters);
        return h;
    }

    @Override
    public String toString() {
        return "ChatCompletionRequest{model=" + model + ", system=" + system + ", messages=" + messages
                + ", temperature=" + temperature + ", stream=" + stream + ", streamReport=" + streamReport
                + ", streamResponseVersion=" + streamResponseVersion + ", tools=" + tools + ", runPromptInjectionScan="
                + runPromptInjectionScan + ", runPiiScan=" + runPiiScan + ", runInvisibleTextScan="
                + runInvisibleTextScan + ", runSecretsScan=" + runSecretsScan + ", scanSystemPrompt=" + scanSystemPrompt
                + ", multimodal=" + multimodal + ", customParameters=" + customParameters + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Jackson uses this builder when reading JSON: withPrefix "" lets it call methods named
     * exactly like the JSON keys, and unknown keys are skipped. Fields stay null until set, and
     * build() may be called more than once.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String model;

        /**
         * Null until system(...) or an add method is called; addSystemMessage creates the list on
         * first use.
         */
        private List<SystemMessageObject> system;

        private List<MessageObject> messages;

        private Double temperature;

        private Boolean stream;

        private Boolean streamReport;

        private String streamResponseVersion;

        private List<ToolObject> tools;

        private Boolean runPromptInjectionScan;

        private Boolean runPiiScan;

        private Boolean runInvisibleTextScan;

        private Boolean runSecretsScan;

        private Boolean scanSystemPrompt;

        private Boolean multimodal;

        private Map<String, Object> customParameters;

        /**
         * Copies every field of an existing request. The lists pass through the setters below, so
         * system and messages end up as mutable copies and tools as an unmodifiable view.
         */
        public Builder from(ChatCompletionRequest instance) {
            model(instance.model);
            system(instance.system);
            messages(instance.messages);
            temperature(instance.temperature);
            stream(instance.stream);
            streamReport(instance.streamReport);
            streamResponseVersion(instance.streamResponseVersion);
            tools(instance.tools);
            runPromptInjectionScan(instance.runPromptInjectionScan);
            runPiiScan(instance.runPiiScan);
            runInvisibleTextScan(instance.runInvisibleTextScan);
            runSecretsScan(instance.runSecretsScan);
            scanSystemPrompt(instance.scanSystemPrompt);
            multimodal(instance.multimodal);
            // The builder takes the source request's map itself, so both share it.
            customParameters(instance.customParameters);

            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        /**
         * A null argument is ignored and keeps any earlier value. A non-null list is copied into a
         * new mutable list, so the caller's later changes do not show. After this call,
         * addSystemMessage appends to the copy.
         */
        @JsonSetter
        public Builder system(List<SystemMessageObject> system) {
            if (system != null) {
                this.system = new ArrayList<>(system);
            }
            return this;
        }

        /**
         * Same rules as system(...). Once a list is set here, the add*Message methods append to
         * the copy.
         */
        @JsonSetter
        public Builder messages(List<MessageObject> messages) {
            if (messages != null) {
                this.messages = new ArrayList<>(messages);
            }
            return this;
        }

        /**
         * Arrays.asList gives a fixed-size list backed by the array, which is then copied as
         * above.
         */
        public Builder messages(MessageObject... messages) {
            return messages(Arrays.asList(messages));
        }

        /**
         * Creates the list on first use, then appends one SystemMessage. A later system(list) call
         * replaces the whole list and drops messages added here, so the order of calls matters.
         */
        public Builder addSystemMessage(String systemMessage) {
            if (system == null) {
                system = new ArrayList<>();
            }
            system.add(SystemMessage.from(systemMessage));
            return this;
        }

        /**
         * Shares the messages list with messages(...) and the other add methods, so entries keep
         * call order; for example addUserMessage then addAssistantMessage gives [user, assistant].
         */
        public Builder addUserMessage(String userMessage) {
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(UserMessage.from(userMessage));
            return this;
        }

        /**
         * Wraps the text in a ResponseContent and then in an AssistantMessage, so an earlier
         * reply's text can sit in the message list beside user turns.
         */
        public Builder addAssistantMessage(String assistantMessage) {
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(AssistantMessage.from(ResponseContent.builder().text(assistantMessage).build()));
            return this;
        }

        /**
         * Appends the result of ToolResultMessage.from for the given call id and content, keeping
         * call order with the other messages.
         */
        public Builder addToolMessage(String toolCallId, String content) {
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(ToolResultMessage.from(toolCallId, content));
            return this;
        }

        public Builder temperature(Double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder stream(Boolean stream) {
            this.stream = stream;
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

        /**
         * A null argument is ignored, and a non-null list is wrapped, not copied.
         */
        @JsonSetter
        public Builder tools(List<ToolObject> tools) {
            if (tools != null) {
                this.tools = Collections.unmodifiableList(tools);
            }
            return this;
        }

        /**
         * The varargs array backs the list, and tools(List) only wraps it; if a caller passes an
         * existing array, later writes to that array show in the built request.
         */
        public Builder tools(ToolObject... tools) {
            return tools(Arrays.asList(tools));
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

        /**
         * Stored by reference, not copied; each entry becomes a top-level JSON key when the
         * request is written.
         */
        public Builder customParameters(Map<String, Object> customParameters) {
            this.customParameters = customParameters;
            return this;
        }

        /**
         * Each call makes a new request with fresh copies of system and messages, so the builder
         * can go on changing without touching earlier results; tools and customParameters stay
         * shared.
         */
        public ChatCompletionRequest build() {
            return new ChatCompletionRequest(this);
        }

    }

}
