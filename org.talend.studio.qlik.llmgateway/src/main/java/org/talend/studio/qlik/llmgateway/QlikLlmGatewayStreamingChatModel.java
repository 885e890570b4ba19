/*
 * Adapts an LLM gateway's streaming chat completions endpoint to the LangChain4j streaming chat
 * model contract. The nested builder gathers connection settings, sampling values and gateway scan
 * flags. The constructor turns them into one HTTP client and a fixed set of default request
 * parameters. Each doChat call validates the per-request parameters, converts the request, forces
 * streaming and registers three callbacks on the client. Partial chunks feed both a response
 * accumulator and handle, which forwards text deltas and tool-call fragments to the handler; the
 * completion and error callbacks end the exchange. An optional event listener sees every raw
 * chunk, the completion and any error before the handler does.
 */
package org.talend.studio.qlik.llmgateway;

import static dev.langchain4j.internal.InternalStreamingChatResponseHandlerUtils.onCompleteResponse;
import static dev.langchain4j.internal.InternalStreamingChatResponseHandlerUtils.onCompleteToolCall;
import static dev.langchain4j.internal.InternalStreamingChatResponseHandlerUtils.onPartialResponse;
import static dev.langchain4j.internal.InternalStreamingChatResponseHandlerUtils.onPartialToolCall;
import static dev.langchain4j.internal.InternalStreamingChatResponseHandlerUtils.withLoggingExceptions;
import static dev.langchain4j.internal.Utils.getOrDefault;
import static dev.langchain4j.internal.Utils.isNotNullOrEmpty;
import static dev.langchain4j.internal.Utils.isNullOrEmpty;
import static dev.langchain4j.spi.ServiceHelper.loadFactories;
import static java.time.Duration.ofSeconds;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.fromQlikLlmGatewayResponseFormat;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.toQlikLlmGatewayChatRequest;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.validate;

import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.internal.ExceptionMapper;
import dev.langchain4j.internal.ToolCallBuilder;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.talend.studio.qlik.llmgateway.internal.ParsedAndRawResponse;
import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayClient;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ChatCompletionRequest;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionChoice;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionResponse;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseContent;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseToolUse;
import org.talend.studio.qlik.llmgateway.spi.QlikLlmGatewayStreamingChatModelBuilderFactory;

/**
 * Streaming chat model backed by the LLM gateway chat completions API.
 */
public class QlikLlmGatewayStreamingChatModel extends AbstractQlikLikeStreamingChatModel {

    /**
     * Built once in the constructor and reused by every doChat call; it carries the base URL,
     * credentials, timeouts, logging switches and custom headers or query parameters.
     */
    private final QlikLlmGatewayClient client;
    /**
     * Merged defaults returned by defaultRequestParameters; for the scan, multimodal and stream
     * report flags, a value set on the builder overrides the matching value from the builder's
     * defaultRequestParameters.
     */
    private final QlikLlmGatewayChatRequestParameters defaultRequestParameters;
    /**
     * May be null; every callback in doChat checks it before use, so streaming works without a
     * listener.
     */
    private final IQlikLlmGatewayStreamingEventListener streamingEventListener;

    public QlikLlmGatewayStreamingChatModel(QlikLlmGatewayStreamingChatModelBuilder builder) {
        // The strict and thinking flags and the listeners go to the superclass, whose strictTools,
        // strictJsonSchema and returnThinking values doChat reads later.
        super(builder.strictJsonSchema, builder.strictTools, builder.returnThinking, builder.listeners);

        // A single timeout, when given, is used for both connect and read; when it is null,
        // connect waits 15 seconds and read waits 60. Request and response logging stay off unless
        // set to true, and the base URL falls back to a built-in default.
        this.client = QlikLlmGatewayClient.builder() //
                .httpClientBuilder(builder.httpClientBuilder) //
                .baseUrl(getOrDefault(builder.baseUrl, "https://llm-gateway.example/api/core/ai-platform"))
                .apiKey(builder.apiKey) //
                .organizationId(builder.organizationId) //
                .projectId(builder.projectId) //
                .connectTimeout(getOrDefault(builder.timeout, ofSeconds(15))) //
                .readTimeout(getOrDefault(builder.timeout, ofSeconds(60))) //
                .logRequests(getOrDefault(builder.logRequests, false)) //
                .logResponses(getOrDefault(builder.logResponses, false)) //
                .logger(builder.logger).userAgent("langchain4j-qlik-llmgateway") //
                .customHeaders(builder.customHeaders) //
                .customQueryParams(builder.customQueryParams) //
                .build();

        this.streamingEventListener = builder.streamingEventListener;

        // Common parameters are extracted first; validation runs only when defaults were given, so
        // a builder without them skips it.
        ChatRequestParameters commonParameters = commonParameters(builder.defaultRequestParameters);
        if (builder.defaultRequestParameters != null) {
            validate(builder.defaultRequestParameters);
        }

        // Gateway-specific settings are pulled from the same defaults, with EMPTY given as the
        // fallback value; their getters then serve as fallbacks for the builder flags below.
        QlikLlmGatewayChatRequestParameters qlikLlmGatewayParameters = providerParameters(builder.defaultRequestParameters,
                QlikLlmGatewayChatRequestParameters.class, QlikLlmGatewayChatRequestParameters.EMPTY);

        // Each gateway flag goes through getOrDefault, so an explicit builder value wins and the
        // provider parameter is used only when the builder field is null. For example,
        // runPiiScan(true) overrides a runPiiScan of false in the defaults, while leaving it unset
        // keeps false. Custom parameters come only from the provider parameters, since the builder
        // has no setter for them.
        this.defaultRequestParameters = applyCommonDefaults( //
                QlikLlmGatewayChatRequestParameters.builder(), //
                commonParameters, builder.modelName, builder.temperature, builder.topP, builder.frequencyPenalty,
                builder.presencePenalty, builder.maxTokens, builder.stop, builder.responseFormat) //
                .runInvisibleTextScan(
                        getOrDefault(builder.runInvisibleTextScan, qlikLlmGatewayParameters.runInvisibleTextScan())) //
                .runPiiScan(getOrDefault(builder.runPiiScan, qlikLlmGatewayParameters.runPiiScan())) //
                .runPromptInjectionScan(
                        getOrDefault(builder.runPromptInjectionScan, qlikLlmGatewayParameters.runPromptInjectionScan())) //
                .runSecretsScan(getOrDefault(builder.runSecretsScan, qlikLlmGatewayParameters.runSecretsScan())) //
                .scanSystemPrompt(getOrDefault(builder.scanSystemPrompt, qlikLlmGatewayParameters.scanSystemPrompt())) //
                .multimodal(getOrDefault(builder.multimodal, qlikLlmGatewayParameters.multimodal())) //
                .streamReport(getOrDefault(builder.streamReport, qlikLlmGatewayParameters.streamReport())) //
                .customParameters(qlikLlmGatewayParameters.customParameters()).build();
    }

    /**
     * Returns the instance merged once in the constructor, not a newly built one.
     */
    @Override
    public QlikLlmGatewayChatRequestParameters defaultRequestParameters() {
        return defaultRequestParameters;
    }

    /**
     * Runs one streaming exchange. Results reach the caller only through the handler callbacks
     * registered below, once execute starts the request.
     */
    @Override
    public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {

        // Any other parameter type makes this cast throw ClassCastException before a request is
        // sent.
        QlikLlmGatewayChatRequestParameters parameters = (QlikLlmGatewayChatRequestParameters) chatRequest.parameters();
        validate(parameters);

        // stream(true) is set after conversion, so the outgoing request is always a streaming one
        // whatever the parameters hold.
        ChatCompletionRequest qlikLlmGatewayRequest = toQlikLlmGatewayChatRequest(chatRequest, parameters, strictTools,
                strictJsonSchema).stream(true).build();

        // Per-call accumulator that records every chunk so the complete ChatResponse can be built
        // on completion; returnThinking comes from the superclass.
        QlikLlmGatewayStreamingResponseBuilder qlikLlmGatewayResponseBuilder = new QlikLlmGatewayStreamingResponseBuilder(
                returnThinking);

        // Also created per call, so concurrent doChat calls never mix tool-call fragments; it
        // holds the one tool call currently being assembled.
        ToolCallBuilder toolCallBuilder = new ToolCallBuilder();

        client.chatCompletion(qlikLlmGatewayRequest) //
                .onRawPartialResponse(parsedAndRawResponse -> {
                    if (streamingEventListener != null) {
                        streamingEventListener.onPartialResponse(parsedAndRawResponse);
                    }
                    qlikLlmGatewayResponseBuilder.append(parsedAndRawResponse);
                    handle(parsedAndRawResponse, toolCallBuilder, handler);
                }) //
                .onComplete(() -> {
                    if (streamingEventListener != null) {
                        streamingEventListener.onComplete();
                    }
                    // A tool call still being assembled is flushed before the final response, so
                    // the handler receives the last onCompleteToolCall ahead of
                    // onCompleteResponse.
                    if (toolCallBuilder.hasRequests()) {
                        onCompleteToolCall(handler, toolCallBuilder.buildAndReset());
                    }

                    ChatResponse completeResponse = qlikLlmGatewayResponseBuilder.build();

                    onCompleteResponse(handler, completeResponse);
                }) //
                .onError(throwable -> {
                    if (streamingEventListener != null) {
                        streamingEventListener.onError(throwable);
                    }
                    // Errors are mapped to LangChain4j exception types. Any exception thrown by
                    // the handler's own onError is logged by withLoggingExceptions instead of
                    // propagating back into the client.
                    RuntimeException mappedException = ExceptionMapper.DEFAULT.mapException(throwable);
                    withLoggingExceptions(() -> handler.onError(mappedException));
                }).execute();
    }

    /**
     * Forwards one parsed chunk to the handler: text goes out as a partial response, and tool-call
     * fragments are appended to toolCallBuilder and echoed as PartialToolCall events. A chunk with
     * no parsed body, no choices, a null first choice or no delta is ignored here, though doChat
     * has already passed it to the accumulator.
     */
    private void handle(ParsedAndRawResponse<ChatCompletionResponse> parsedAndRawResponse, ToolCallBuilder toolCallBuilder,
            StreamingChatResponseHandler handler) {

        ChatCompletionResponse partialResponse = parsedAndRawResponse.parsedResponse();
        if (partialResponse == null) {
            return;
        }

        List<ChatCompletionChoice> choices = partialResponse.choices();
        if (isNullOrEmpty(choices)) {
            return;
        }

        // Only the first choice is read; any further choices in the same chunk are ignored.
        ChatCompletionChoice chatCompletionChoice = choices.get(0);
        if (chatCompletionChoice == null) {
            return;
        }

        ResponseContent delta = chatCompletionChoice.delta();
        if (delta == null) {
            return;
        }

        String content = delta.text();
        // Empty text deltas are dropped, so the handler never gets a zero-length partial response.
        if (!isNullOrEmpty(content)) {
            onPartialResponse(handler, content, parsedAndRawResponse.streamingHandle());
        }

        ResponseToolUse toolCall = delta.toolUse();
        if (toolCall != null) {
            // The choice index, not a tool-specific index, decides which tool call this fragment
            // belongs to.
            int index = chatCompletionChoice.index();
            // A new index means the previous call is finished: it is built, emitted and the
            // builder reset before switching. For example, fragments at index 0, 0, then 1 emit
            // the first call when the index-1 fragment arrives; the index-1 call is emitted later
            // in onComplete.
            if (toolCallBuilder.index() != index) {
                onCompleteToolCall(handler, toolCallBuilder.buildAndReset());
                toolCallBuilder.updateIndex(index);
            }

            // The returned id and name are the builder's current values, and these, not the raw
            // fragment fields, go into the partial event below.
            String id = toolCallBuilder.updateId(toolCall.toolUseId());
            String name = toolCallBuilder.updateName(toolCall.name());
            String partialArguments = toolCall.inputStr();

            // Argument text is accumulated and reported only when the fragment carries some;
            // fragments with only an id or name update the builder without an event.
            if (isNotNullOrEmpty(partialArguments)) {
                toolCallBuilder.appendArguments(partialArguments);
                PartialToolCall partialToolRequest = PartialToolCall.builder().index(index).id(id).name(name)
                        .partialArguments(partialArguments).build();
                onPartialToolCall(handler, partialToolRequest, parsedAndRawResponse.streamingHandle());
            }
        }
    }

    /**
     * Uses the builder from the first factory returned by loadFactories, so a registered factory
     * can supply its own builder; with no factory, a plain builder is created.
     */
    public static QlikLlmGatewayStreamingChatModelBuilder builder() {
        for (QlikLlmGatewayStreamingChatModelBuilderFactory factory : loadFactories(
                QlikLlmGatewayStreamingChatModelBuilderFactory.class)) {
            return factory.get();
        }
        return new QlikLlmGatewayStreamingChatModelBuilder();
    }

    /**
     * Mutable collector of settings; build passes the builder itself to the constructor, which
     * reads these fields directly.
     */
    public static class QlikLlmGatewayStreamingChatModelBuilder {

        /**
         * Object-typed fields stay null until set, and the constructor treats null as
         * use-the-default, so passing null to a setter undoes an earlier call.
         */
        private HttpClientBuilder httpClientBuilder;
        private String baseUrl;
        private String apiKey;
        private String organizationId;
        private String projectId;
        private ChatRequestParameters defaultRequestParameters;
        private String modelName;
        private Double temperature;
        private Double topP;
        private List<String> stop;
        private Integer maxTokens;
        private Double presencePenalty;
        private Double frequencyPenalty;
        private ResponseFormat responseFormat;
        private Boolean strictJsonSchema;
        private Boolean strictTools;
        private Map<String, String> metadata;
        private Boolean returnThinking;
        private Duration timeout;
        private Boolean logRequests;
        private Boolean logResponses;
        private Logger logger;
        private Map<String, String> customHeaders;
        private Map<String, String> customQueryParams;
        private List<ChatModelListener> listeners;

        /**
         * Gateway-specific flags; each overrides the same-named value from
         * defaultRequestParameters only when non-null.
         */
        private Boolean runPromptInjectionScan;
        private Boolean runInvisibleTextScan;
        private Boolean runPiiScan;
        private Boolean runSecretsScan;
        private Boolean scanSystemPrompt;
        private Boolean multimodal;
        private Boolean streamReport;
        private IQlikLlmGatewayStreamingEventListener streamingEventListener;

        public QlikLlmGatewayStreamingChatModelBuilder httpClientBuilder(HttpClientBuilder httpClientBuilder) {
            this.httpClientBuilder = httpClientBuilder;
            return this;
        }

        /**
         * Accepts any ChatRequestParameters; the constructor validates them and extracts both
         * common and gateway-specific values from them.
         */
        public QlikLlmGatewayStreamingChatModelBuilder defaultRequestParameters(ChatRequestParameters parameters) {
            this.defaultRequestParameters = parameters;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        /**
         * The enum overload stores its toString text, so a null argument throws
         * NullPointerException.
         */
        public QlikLlmGatewayStreamingChatModelBuilder modelName(QlikLlmGatewayChatModelName modelName) {
            this.modelName = modelName.toString();
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder temperature(Double temperature) {
            this.temperature = temperature;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder topP(Double topP) {
            this.topP = topP;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder stop(List<String> stop) {
            this.stop = stop;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder presencePenalty(Double presencePenalty) {
            this.presencePenalty = presencePenalty;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder frequencyPenalty(Double frequencyPenalty) {
            this.frequencyPenalty = frequencyPenalty;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder responseFormat(ResponseFormat responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        /**
         * Converts the string through fromQlikLlmGatewayResponseFormat when called, replacing any
         * format set by the other overload; the last call wins.
         */
        public QlikLlmGatewayStreamingChatModelBuilder responseFormat(String responseFormat) {
            this.responseFormat = fromQlikLlmGatewayResponseFormat(responseFormat);
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder strictJsonSchema(Boolean strictJsonSchema) {
            this.strictJsonSchema = strictJsonSchema;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder strictTools(Boolean strictTools) {
            this.strictTools = strictTools;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder metadata(Map<String, String> metadata) {
            this.metadata = metadata;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder returnThinking(Boolean returnThinking) {
            this.returnThinking = returnThinking;
            return this;
        }

        /**
         * One value drives both the connect and read timeouts in the constructor.
         */
        public QlikLlmGatewayStreamingChatModelBuilder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder logRequests(Boolean logRequests) {
            this.logRequests = logRequests;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder logResponses(Boolean logResponses) {
            this.logResponses = logResponses;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder customHeaders(Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder customQueryParams(Map<String, String> customQueryParams) {
            this.customQueryParams = customQueryParams;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder listeners(List<ChatModelListener> listeners) {
            this.listeners = listeners;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder runPromptInjectionScan(Boolean runPromptInjectionScan) {
            this.runPromptInjectionScan = runPromptInjectionScan;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder runInvisibleTextScan(Boolean runInvisibleTextScan) {
            this.runInvisibleTextScan = runInvisibleTextScan;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder runPiiScan(Boolean runPiiScan) {
            this.runPiiScan = runPiiScan;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder runSecretsScan(Boolean runSecretsScan) {
            this.runSecretsScan = runSecretsScan;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder scanSystemPrompt(Boolean scanSystemPrompt) {
            this.scanSystemPrompt = scanSystemPrompt;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder multimodal(Boolean multimodal) {
            this.multimodal = multimodal;
            return this;
        }

        /**
         * Optional; when set, it is called inside the client callbacks before the chat handler for
         * every chunk, the completion and any error.
         */
        public QlikLlmGatewayStreamingChatModelBuilder streamingEventListener(
                IQlikLlmGatewayStreamingEventListener streamingEventListener) {
            this.streamingEventListener = streamingEventListener;
            return this;
        }

        public QlikLlmGatewayStreamingChatModelBuilder streamReport(Boolean streamReport) {
            this.streamReport = streamReport;
            return this;
        }

        /**
         * Each call constructs a new model and a new HTTP client from the current field values, so
         * the builder can be reused.
         */
        public QlikLlmGatewayStreamingChatModel build() {
            return new QlikLlmGatewayStreamingChatModel(this);
        }
    }
}
