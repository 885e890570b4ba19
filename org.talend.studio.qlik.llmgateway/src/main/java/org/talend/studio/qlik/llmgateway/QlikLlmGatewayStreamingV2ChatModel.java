/*
 * Adapts a gateway's streaming chat endpoint to the langchain4j streaming chat model contract by
 * turning server chunks into Converse-style events. The private streaming client maps each raw
 * Server-Sent Event in one of three ways: it parses native Converse events straight from the
 * payload, reads them from fields of the parsed response, or builds start, delta, stop and
 * metadata events from OpenAI-like choice deltas. For that last case it tracks open blocks in a
 * per-stream state object. doChat consumes the events through an anonymous listener: it forwards
 * text, reasoning and tool-argument fragments to the handler as they arrive, assembles tool calls
 * per content block index, and feeds every event to a response builder. When the stream completes,
 * pending tool calls are flushed and the accumulated response is converted at most once into a
 * ChatResponse with finish reason and token usage.
 */
package org.talend.studio.qlik.llmgateway;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.internal.InternalStreamingChatResponseHandlerUtils;
import dev.langchain4j.internal.ToolCallBuilder;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.chat.response.StreamingHandle;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.talend.studio.qlik.llmgateway.internal.ParsedAndRawResponse;
import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayClient;
import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ChatCompletionRequest;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionChoice;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionResponse;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseContent;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseToolUse;
import org.talend.studio.qlik.llmgateway.internal.chat.response.v2.ConverseResponseFromStreamBuilder;
import org.talend.studio.qlik.llmgateway.internal.chat.response.v2.LiteBedrock;
import org.talend.studio.qlik.llmgateway.internal.shared.Usage;

/**
 * Streaming chat model whose default parameters merge explicit builder values over any supplied
 * default parameters; each request it serves must carry QlikLlmGatewayChatRequestParameters.
 */
public class QlikLlmGatewayStreamingV2ChatModel extends AbstractQlikLikeStreamingChatModel {

    /**
     * Transport that produces the Converse-style events; the gateway-backed implementation is used
     * unless the builder supplies one.
     */
    private final LiteConverseStreamingClient client;
    private final QlikLlmGatewayChatRequestParameters defaultRequestParameters;
    /**
     * Optional extra observer that receives message start, completion and errors alongside the
     * handler; it may be null, so every use is null-checked.
     */
    private final IQlikLlmGatewayStreamingEventListener streamingEventListener;

    public QlikLlmGatewayStreamingV2ChatModel(Builder builder) {
        // The strictness and thinking flags go to the superclass; doChat reads them back through
        // the inherited strictTools, strictJsonSchema and returnThinking.
        super(builder.strictJsonSchema, builder.strictTools, builder.returnThinking, builder.listeners);
        this.client = Utils.getOrDefault(builder.client, new QlikGatewayLiteConverseStreamingClient(builder));
        this.streamingEventListener = builder.streamingEventListener;

        ChatRequestParameters commonParameters = commonParameters(builder.defaultRequestParameters);
        // The provider-specific view of the supplied defaults, with EMPTY passed as the fallback;
        // it supplies the scan, cache and custom parameters that the builder leaves null.
        QlikLlmGatewayChatRequestParameters qlikLlmGatewayParameters = providerParameters(builder.defaultRequestParameters,
                QlikLlmGatewayChatRequestParameters.class,
                QlikLlmGatewayChatRequestParameters.EMPTY);

        // Each getOrDefault takes the builder field when it is non-null, so runPiiScan(true) on
        // the builder wins over a false in the default parameters, while a null builder field
        // keeps the default's value. streamResponseVersion is pinned to "2" whatever the inputs
        // are, matching the Converse event parsing in the client below.
        this.defaultRequestParameters = applyCommonDefaults(
                QlikLlmGatewayChatRequestParameters.builder(),
                commonParameters,
                builder.modelName,
                builder.temperature,
                builder.topP,
                builder.frequencyPenalty,
                builder.presencePenalty,
                builder.maxTokens,
                builder.stop,
                builder.responseFormat)
                .runInvisibleTextScan(Utils.getOrDefault(builder.runInvisibleTextScan, qlikLlmGatewayParameters.runInvisibleTextScan()))
                .runPiiScan(Utils.getOrDefault(builder.runPiiScan, qlikLlmGatewayParameters.runPiiScan()))
                .runPromptInjectionScan(Utils.getOrDefault(builder.runPromptInjectionScan, qlikLlmGatewayParameters.runPromptInjectionScan()))
                .runSecretsScan(Utils.getOrDefault(builder.runSecretsScan, qlikLlmGatewayParameters.runSecretsScan()))
                .scanSystemPrompt(Utils.getOrDefault(builder.scanSystemPrompt, qlikLlmGatewayParameters.scanSystemPrompt()))
                .multimodal(Utils.getOrDefault(builder.multimodal, qlikLlmGatewayParameters.multimodal()))
                .enableCache(Utils.getOrDefault(builder.enableCache, qlikLlmGatewayParameters.enableCache()))
                .streamReport(Utils.getOrDefault(builder.streamReport, qlikLlmGatewayParameters.streamReport()))
                .streamResponseVersion("2")
                .customParameters(qlikLlmGatewayParameters.customParameters())
                .build();
    }

    @Override
    public QlikLlmGatewayChatRequestParameters defaultRequestParameters() {
        return defaultRequestParameters;
    }

    /**
     * Runs one streaming request. Everything the listener mutates (response builder, tool-call
     * map, handle, completion flag) is created per call, so concurrent calls share no stream
     * state. An exception thrown by client.stream itself is reported through handler.onError
     * rather than thrown.
     */
    public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {
        // Runs before the try block, so a request whose parameters are null or of another type
        // throws IllegalArgumentException directly to the caller.
        QlikLlmGatewayChatRequestParameters parameters = asQlikLlmGatewayParameters(chatRequest.parameters());
        LiteStreamRequest request = new LiteStreamRequest(chatRequest, parameters, strictTools, strictJsonSchema);

        // Accumulates every event of the stream so the full response can be built once at
        // completion.
        ConverseResponseFromStreamBuilder responseBuilder = new ConverseResponseFromStreamBuilder(returnThinking);
        // Tool calls under assembly, keyed by content block index; an entry is removed when its
        // block stops, and any still present are flushed in completeIfNeeded.
        Map<Integer, ToolCallBuilder> toolCallBuilders = new ConcurrentHashMap<>();
        // One handle is passed to every partial callback of this stream.
        LiteStreamingHandle streamingHandle = new LiteStreamingHandle();
        // Lets completeIfNeeded deliver the final response at most once, even if onComplete fires
        // more than once.
        AtomicBoolean responseCompleted = new AtomicBoolean(false);

        try {
            client.stream(request, new LiteConverseEventListener() {
                @Override
                public void onMessageStart(LiteBedrock.MessageStartEvent event) {
                    if (streamingEventListener != null) {
                        // The observer sees the raw start event before it is added to the
                        // accumulated response.
                        streamingEventListener.onPartialResponse(event);
                    }
                    responseBuilder.append(event);
                }

                @Override
                public void onContentBlockStart(LiteBedrock.ContentBlockStartEvent event) {
                    // Only tool-use starts create a builder. computeIfAbsent reuses one already
                    // created by an earlier delta for the same index, and the id and name are then
                    // taken from the start event. Text starts only reach responseBuilder.
                    if (event.start().isToolUseStart()) {
                        ToolCallBuilder toolCallBuilder = toolCallBuilders.computeIfAbsent(
                                event.contentBlockIndex(),
                                ToolCallBuilder::new);
                        toolCallBuilder.updateIndex(event.contentBlockIndex());
                        toolCallBuilder.updateId(event.start().toolUse().toolUseId());
                        toolCallBuilder.updateName(event.start().toolUse().name());
                    }
                    responseBuilder.append(event);
                }

                @Override
                public void onContentBlockDelta(LiteBedrock.ContentBlockDeltaEvent event) {
                    LiteBedrock.ContentBlockDelta delta = event.delta();
                    // Text deltas become partial responses. Reasoning deltas become partial
                    // thinking only when reasoningContent is present. Tool-use deltas extend the
                    // builder for their index and are reported as partial tool calls.
                    if (delta.type() == LiteBedrock.ContentBlockDelta.Type.TEXT) {
                        InternalStreamingChatResponseHandlerUtils.onPartialResponse(handler, delta.text(), streamingHandle);
                    } else if (delta.type() == LiteBedrock.ContentBlockDelta.Type.REASONING_CONTENT) {
                        if (delta.reasoningContent() != null) {
                            InternalStreamingChatResponseHandlerUtils.onPartialThinking(
                                    handler,
                                    delta.reasoningContent().text(),
                                    streamingHandle);
                        }
                    } else if (delta.type() == LiteBedrock.ContentBlockDelta.Type.TOOL_USE) {
                        if (delta.toolUse() != null) {
                            String partialArguments = delta.toolUse().input();
                            // computeIfAbsent also covers a tool delta whose index received no
                            // tool-use start, so arguments are never dropped for lack of a
                            // builder.
                            ToolCallBuilder toolCallBuilder = toolCallBuilders.computeIfAbsent(
                                    event.contentBlockIndex(),
                                    ToolCallBuilder::new);
                            // Null or empty fragments are neither appended nor reported, but the
                            // event still reaches responseBuilder below.
                            if (Utils.isNotNullOrEmpty(partialArguments)) {
                                toolCallBuilder.appendArguments(partialArguments);
                                // The partial call carries only this fragment, while the builder
                                // keeps the concatenation: fragments {"ci and ty":1} leave the
                                // builder holding {"city":1}.
                                PartialToolCall partialToolCall = PartialToolCall.builder()
                                        .index(event.contentBlockIndex())
                                        .id(toolCallBuilder.id())
                                        .name(toolCallBuilder.name())
                                        .partialArguments(partialArguments)
                                        .build();
                                InternalStreamingChatResponseHandlerUtils.onPartialToolCall(
                                        handler,
                                        partialToolCall,
                                        streamingHandle);
                            }
                        }
                    }
                    // Every delta is accumulated, including types this listener does not forward.
                    responseBuilder.append(event);
                }

                @Override
                public void onContentBlockStop(LiteBedrock.ContentBlockStopEvent event) {
                    // Removing the entry means a call completed here is not emitted again by
                    // completeIfNeeded. Text blocks have no entry, so remove returns null and
                    // nothing is emitted for them.
                    ToolCallBuilder toolCallBuilder = toolCallBuilders.remove(event.contentBlockIndex());
                    if (toolCallBuilder != null && toolCallBuilder.hasRequests()) {
                        InternalStreamingChatResponseHandlerUtils.onCompleteToolCall(handler, toolCallBuilder.buildAndReset());
                    }
                    responseBuilder.append(event);
                }

                @Override
                public void onMessageStop(LiteBedrock.MessageStopEvent event) {
                    responseBuilder.append(event);
                }

                @Override
                public void onMetadata(LiteBedrock.ConverseStreamMetadataEvent event) {
                    responseBuilder.append(event);
                }

                @Override
                public void onComplete() {
                    if (streamingEventListener != null) {
                        streamingEventListener.onComplete();
                    }
                    // A messageStop, either native or synthesised by the client, has already
                    // reached responseBuilder; this call performs the single final emission.
                    completeIfNeeded(responseBuilder, toolCallBuilders, request, handler, responseCompleted);
                }

                @Override
                public void onError(Throwable throwable) {
                    if (streamingEventListener != null) {
                        streamingEventListener.onError(throwable);
                    }
                    // withLoggingExceptions logs an exception thrown by the handler's onError
                    // instead of letting it propagate back into the transport.
                    InternalStreamingChatResponseHandlerUtils.withLoggingExceptions(() -> handler.onError(throwable));
                }
            });
        } catch (Exception e) {
            // Covers synchronous failures from client.stream, such as a validation error raised
            // before the request is sent.
            InternalStreamingChatResponseHandlerUtils.withLoggingExceptions(() -> handler.onError(e));
        }
    }

    /**
     * compareAndSet lets only the first caller through. It then flushes tool calls whose block
     * never received a stop event, builds the accumulated Converse response, converts it, and
     * hands it to the handler.
     */
    private void completeIfNeeded(
            ConverseResponseFromStreamBuilder responseBuilder,
            Map<Integer, ToolCallBuilder> toolCallBuilders,
            LiteStreamRequest request,
            StreamingChatResponseHandler handler,
            AtomicBoolean responseCompleted) {
        if (!responseCompleted.compareAndSet(false, true)) {
            return;
        }
        for (ToolCallBuilder toolCallBuilder : toolCallBuilders.values()) {
            // hasRequests skips builders that never accumulated anything, so no empty tool call is
            // emitted.
            if (toolCallBuilder.hasRequests()) {
                InternalStreamingChatResponseHandlerUtils.onCompleteToolCall(handler, toolCallBuilder.buildAndReset());
            }
        }
        LiteBedrock.ConverseResponse complete = responseBuilder.build();
        // The model name comes from the request's parameters, not from anything in the stream.
        ChatResponse response = ConverseResponseAdapter.toChatResponse(
                complete,
                request.parameters().modelName(),
                returnThinking);
        InternalStreamingChatResponseHandlerUtils.onCompleteResponse(handler, response);
    }

    /**
     * Accepts only the provider parameter type; for null the message says "null" instead of
     * failing on getClass.
     */
    private static QlikLlmGatewayChatRequestParameters asQlikLlmGatewayParameters(ChatRequestParameters parameters) {
        if (parameters instanceof QlikLlmGatewayChatRequestParameters qlikLlmGatewayParameters) {
            return qlikLlmGatewayParameters;
        }
        throw new IllegalArgumentException(
                "QlikLlmGatewayStreamingV2ChatModel expects QlikLlmGatewayChatRequestParameters but got: "
                        + (parameters == null ? "null" : parameters.getClass().getName()));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every setting is nullable. A null keeps the value from defaultRequestParameters or the
     * fallback used by the gateway client, such as the default timeouts.
     */
    public static class Builder {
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

        private Boolean runPromptInjectionScan;
        private Boolean runInvisibleTextScan;
        private Boolean runPiiScan;
        private Boolean runSecretsScan;
        private Boolean scanSystemPrompt;
        private Boolean multimodal;
        private Boolean streamReport;
        private Boolean enableCache;
        private IQlikLlmGatewayStreamingEventListener streamingEventListener;

        private LiteConverseStreamingClient client;

        public Builder httpClientBuilder(HttpClientBuilder httpClientBuilder) {
            this.httpClientBuilder = httpClientBuilder;
            return this;
        }

        public Builder defaultRequestParameters(ChatRequestParameters parameters) {
            this.defaultRequestParameters = parameters;
            return this;
        }

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        /**
         * A null enum clears the model name instead of throwing.
         */
        public Builder modelName(QlikLlmGatewayChatModelName modelName) {
            this.modelName = (modelName == null) ? null : modelName.toString();
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder temperature(Double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder topP(Double topP) {
            this.topP = topP;
            return this;
        }

        public Builder stop(List<String> stop) {
            this.stop = stop;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder presencePenalty(Double presencePenalty) {
            this.presencePenalty = presencePenalty;
            return this;
        }

        public Builder frequencyPenalty(Double frequencyPenalty) {
            this.frequencyPenalty = frequencyPenalty;
            return this;
        }

        public Builder responseFormat(ResponseFormat responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        public Builder responseFormat(String responseFormat) {
            // The string form is converted to a ResponseFormat through QlikLlmGatewayUtils before
            // it is stored.
            this.responseFormat = QlikLlmGatewayUtils.fromQlikLlmGatewayResponseFormat(responseFormat);
            return this;
        }

        public Builder strictJsonSchema(Boolean strictJsonSchema) {
            this.strictJsonSchema = strictJsonSchema;
            return this;
        }

        public Builder strictTools(Boolean strictTools) {
            this.strictTools = strictTools;
            return this;
        }

        public Builder metadata(Map<String, String> metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder returnThinking(Boolean returnThinking) {
            this.returnThinking = returnThinking;
            return this;
        }

        /**
         * One duration sets both the connect and the read timeout; when it is null they default to
         * 15 and 60 seconds.
         */
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder logRequests(Boolean logRequests) {
            this.logRequests = logRequests;
            return this;
        }

        public Builder logResponses(Boolean logResponses) {
            this.logResponses = logResponses;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder customHeaders(Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        public Builder customQueryParams(Map<String, String> customQueryParams) {
            this.customQueryParams = customQueryParams;
            return this;
        }

        public Builder listeners(List<ChatModelListener> listeners) {
            this.listeners = listeners;
            return this;
        }

        public Builder runPromptInjectionScan(Boolean runPromptInjectionScan) {
            this.runPromptInjectionScan = runPromptInjectionScan;
            return this;
        }

        public Builder runInvisibleTextScan(Boolean runInvisibleTextScan) {
            this.runInvisibleTextScan = runInvisibleTextScan;
            return this;
        }

        public Builder runPiiScan(Boolean runPiiScan) {
            this.runPiiScan = runPiiScan;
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

        public Builder streamReport(Boolean streamReport) {
            this.streamReport = streamReport;
            return this;
        }

        public Builder enableCache(Boolean enableCache) {
            this.enableCache = enableCache;
            return this;
        }

        public Builder streamingEventListener(IQlikLlmGatewayStreamingEventListener streamingEventListener) {
            this.streamingEventListener = streamingEventListener;
            return this;
        }

        /**
         * When set, this transport replaces the gateway client for streaming, so settings such as
         * baseUrl, apiKey and timeout no longer affect requests.
         */
        public Builder client(LiteConverseStreamingClient client) {
            this.client = client;
            return this;
        }

        public QlikLlmGatewayStreamingV2ChatModel build() {
            return new QlikLlmGatewayStreamingV2ChatModel(this);
        }
    }

    /**
     * Transport abstraction that doChat drives. The gateway implementation ends each stream with
     * onComplete or onError, and doChat delivers a final response only on onComplete.
     */
    @FunctionalInterface
    public interface LiteConverseStreamingClient {
        void stream(LiteStreamRequest request, LiteConverseEventListener listener);
    }

    /**
     * One callback for each Converse stream event type, plus the two terminal signals onComplete
     * and onError.
     */
    public interface LiteConverseEventListener {
        void onMessageStart(LiteBedrock.MessageStartEvent event);

        void onContentBlockStart(LiteBedrock.ContentBlockStartEvent event);

        void onContentBlockDelta(LiteBedrock.ContentBlockDeltaEvent event);

        void onContentBlockStop(LiteBedrock.ContentBlockStopEvent event);

        void onMessageStop(LiteBedrock.MessageStopEvent event);

        void onMetadata(LiteBedrock.ConverseStreamMetadataEvent event);

        void onComplete();

        void onError(Throwable throwable);
    }

    /**
     * Immutable carrier that passes the chat request, its resolved provider parameters and the two
     * strictness flags from doChat to the transport.
     */
    public static final class LiteStreamRequest {
        private final ChatRequest chatRequest;
        private final QlikLlmGatewayChatRequestParameters parameters;
        private final boolean strictTools;
        private final boolean strictJsonSchema;

        public LiteStreamRequest(ChatRequest chatRequest, QlikLlmGatewayChatRequestParameters parameters, boolean strictTools,
                boolean strictJsonSchema) {
            this.chatRequest = chatRequest;
            this.parameters = parameters;
            this.strictTools = strictTools;
            this.strictJsonSchema = strictJsonSchema;
        }

        public ChatRequest chatRequest() {
            return chatRequest;
        }

        public QlikLlmGatewayChatRequestParameters parameters() {
            return parameters;
        }

        public boolean strictTools() {
            return strictTools;
        }

        public boolean strictJsonSchema() {
            return strictJsonSchema;
        }
    }

    /**
     * Gateway-backed transport that sends an OpenAI-style streaming chat completion and maps each
     * chunk to listener events, using native Converse payloads when present.
     */
    private static final class QlikGatewayLiteConverseStreamingClient implements LiteConverseStreamingClient {

        /**
         * Shared by all instances; ObjectMapper is safe to share across threads once configured,
         * and it is never reconfigured here.
         */
        private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

        private final QlikLlmGatewayClient client;

        private QlikGatewayLiteConverseStreamingClient(Builder builder) {
            // A null timeout gives different connect and read defaults, while an explicit one sets
            // both to the same value.
            this.client = QlikLlmGatewayClient.builder()
                    .httpClientBuilder(builder.httpClientBuilder)
                    .baseUrl(Utils.getOrDefault(builder.baseUrl, "https://ai-platform.example/api/core/ai-platform"))
                    .apiKey(builder.apiKey)
                    .organizationId(builder.organizationId)
                    .projectId(builder.projectId)
                    .connectTimeout(Utils.getOrDefault(builder.timeout, Duration.ofSeconds(15)))
                    .readTimeout(Utils.getOrDefault(builder.timeout, Duration.ofSeconds(60)))
                    .logRequests(Utils.getOrDefault(builder.logRequests, false))
                    .logResponses(Utils.getOrDefault(builder.logResponses, false))
                    .logger(builder.logger)
                    .userAgent("langchain4j-qlik-llmgateway")
                    .customHeaders(builder.customHeaders)
                    .customQueryParams(builder.customQueryParams)
                    .build();
        }

        @Override
        public void stream(LiteStreamRequest request, LiteConverseEventListener listener) {
            // Validation runs before any request is built, so invalid parameters throw here and
            // doChat's catch turns the exception into handler.onError.
            QlikLlmGatewayUtils.validate(request.parameters());
            // Copies the resolved parameters field by field into a fresh object, including
            // streamResponseVersion, so the version carried by the request reaches the gateway
            // request.
            QlikLlmGatewayChatRequestParameters qlikParameters = QlikLlmGatewayChatRequestParameters.builder()
                    .modelName(request.parameters().modelName())
                    .temperature(request.parameters().temperature())
                    .topP(request.parameters().topP())
                    .frequencyPenalty(request.parameters().frequencyPenalty())
                    .presencePenalty(request.parameters().presencePenalty())
                    .maxOutputTokens(request.parameters().maxOutputTokens())
                    .stopSequences(request.parameters().stopSequences())
                    .toolSpecifications(request.parameters().toolSpecifications())
                    .toolChoice(request.parameters().toolChoice())
                    .responseFormat(request.parameters().responseFormat())
                    .runInvisibleTextScan(request.parameters().runInvisibleTextScan())
                    .runPiiScan(request.parameters().runPiiScan())
                    .runPromptInjectionScan(request.parameters().runPromptInjectionScan())
                    .runSecretsScan(request.parameters().runSecretsScan())
                    .scanSystemPrompt(request.parameters().scanSystemPrompt())
                    .multimodal(request.parameters().multimodal())
                    .enableCache(request.parameters().enableCache())
                    .streamReport(request.parameters().streamReport())
                    .streamResponseVersion(request.parameters().streamResponseVersion())
                    .customParameters(request.parameters().customParameters())
                    .build();

            // stream(true) asks the gateway for a Server-Sent Event response instead of a single
            // body.
            ChatCompletionRequest qlikRequest = QlikLlmGatewayUtils.toQlikLlmGatewayChatRequest(
                    request.chatRequest(),
                    qlikParameters,
                    request.strictTools(),
                    request.strictJsonSchema())
                    .stream(true)
                    .build();

            // Fresh state for each stream, shared by the chunk callback and the completion
            // callback below.
            StreamingMappingState state = new StreamingMappingState();
            client.chatCompletion(qlikRequest)
                    .onRawPartialResponse(raw -> onRawPartialResponse(raw, listener, state))
                    .onComplete(() -> {
                        // At end of stream, blocks still open are stopped in index order, and a
                        // messageStop is synthesised only if none was seen, using the last finish
                        // reason or "stop". A stream that ends after text deltas on index 0 with
                        // no finish reason yields contentBlockStop(0), messageStop("stop") and
                        // then onComplete.
                        closeAllOpenBlocks(listener, state);
                        if (!state.messageStopEmitted) {
                            String reason = state.stopReason == null ? "stop" : state.stopReason;
                            listener.onMessageStop(LiteBedrock.messageStopEvent(reason, Map.of()));
                        }
                        listener.onComplete();
                    })
                    .onError(listener::onError)
                    .execute();
        }

        /**
         * Tries three mappings in turn: native Converse JSON from the raw SSE data, Converse
         * fields on the parsed response, then the OpenAI-like choices. The first mapping that
         * handles a chunk ends processing, so a handled chunk is not also mapped by a later tier.
         */
        private void onRawPartialResponse(
                ParsedAndRawResponse<ChatCompletionResponse> raw,
                LiteConverseEventListener listener,
                StreamingMappingState state) {
            ChatCompletionResponse partialResponse = raw.parsedResponse();
            if (raw.rawServerSentEvent() != null && raw.rawServerSentEvent().data() != null) {
                // Stream v2 emits native Bedrock Converse events in Server-Sent-Event payload.
                // Prefer these events over legacy OpenAI-like fallback parsing.
                boolean parsedConverseEvent = tryParseConverseJsonEvent(raw.rawServerSentEvent().data(), listener, state);
                if (parsedConverseEvent) {
                    return;
                }
            }
            if (tryHandleConverseEventFromParsedResponse(partialResponse, listener, state)) {
                return;
            }
            // Chunks with no choices, such as usage-only or empty ones, produce no events on this
            // path.
            if (partialResponse == null || partialResponse.choices() == null || partialResponse.choices().isEmpty()) {
                return;
            }

            // Only the first choice is mapped; any further choices are ignored.
            ChatCompletionChoice choice = partialResponse.choices().get(0);
            if (choice == null) {
                return;
            }

            // The first fallback chunk with a choice gets a synthesised messageStart, emitted once
            // per stream.
            if (!state.messageStartEmitted) {
                listener.onMessageStart(new LiteBedrock.MessageStartEvent("assistant"));
                state.messageStartEmitted = true;
            }

            // A missing choice index maps to content block 0.
            int index = choice.index() == null ? 0 : choice.index();
            ResponseContent delta = choice.delta();
            if (delta != null) {
                if (delta.text() != null) {
                    // Consecutive text deltas on the same index reuse the open block; text
                    // arriving after a tool block on that index stops the tool block first.
                    switchBlockTypeIfNeeded(index, StreamBlockType.TEXT, listener, state, null, null);
                    listener.onContentBlockDelta(LiteBedrock.textDeltaEvent(delta.text(), index));
                }

                ResponseToolUse toolUse = delta.toolUse();
                if (toolUse != null) {
                    // With text open on index 0, a tool-use delta on index 0 emits
                    // contentBlockStop(0), a tool-use start carrying its id and name, and then the
                    // argument delta.
                    switchBlockTypeIfNeeded(index, StreamBlockType.TOOL_USE, listener, state, toolUse.toolUseId(), toolUse.name());
                    listener.onContentBlockDelta(LiteBedrock.toolUseDeltaEvent(toolUse.inputStr(), index));
                }
            }

            // Usage fields are renamed to Converse terms: prompt tokens become input tokens and
            // completion tokens become output tokens; metrics and trace stay empty.
            if (partialResponse.usage() != null) {
                Usage usage = partialResponse.usage();
                listener.onMetadata(new LiteBedrock.ConverseStreamMetadataEvent(
                        new LiteBedrock.Usage(
                                usage.promptTokens(),
                                usage.completionTokens(),
                                usage.totalTokens(),
                                usage.cacheReadInputTokens(),
                                usage.cacheWriteInputTokens()),
                        LiteBedrock.Metrics.builder().build(),
                        LiteBedrock.Trace.builder().build()));
            }

            // A finish reason stops all open blocks before the messageStop and records it, so the
            // completion callback does not emit a second messageStop.
            if (choice.finishReason() != null) {
                state.stopReason = choice.finishReason();
                closeAllOpenBlocks(listener, state);
                listener.onMessageStop(LiteBedrock.messageStopEvent(choice.finishReason(), Map.of()));
                state.messageStopEmitted = true;
            }
        }

        /**
         * Checks the Converse fields in a fixed order and maps only the first one present, so a
         * chunk carrying several of them maps only that one. Each field is rewrapped under its
         * name so the shared root handler can process it.
         */
        private boolean tryHandleConverseEventFromParsedResponse(
                ChatCompletionResponse partialResponse,
                LiteConverseEventListener listener,
                StreamingMappingState state) {
            if (partialResponse == null) {
                return false;
            }

            if (partialResponse.messageStart() != null) {
                return tryHandleConverseEventNode("messageStart", partialResponse.messageStart(), listener, state);
            }
            if (partialResponse.contentBlockStart() != null) {
                return tryHandleConverseEventNode("contentBlockStart", partialResponse.contentBlockStart(), listener, state);
            }
            if (partialResponse.contentBlockDelta() != null) {
                return tryHandleConverseEventNode("contentBlockDelta", partialResponse.contentBlockDelta(), listener, state);
            }
            if (partialResponse.contentBlockStop() != null) {
                return tryHandleConverseEventNode("contentBlockStop", partialResponse.contentBlockStop(), listener, state);
            }
            if (partialResponse.messageStop() != null) {
                return tryHandleConverseEventNode("messageStop", partialResponse.messageStop(), listener, state);
            }
            if (partialResponse.metadata() != null) {
                return tryHandleConverseEventNode("metadata", partialResponse.metadata(), listener, state);
            }
            return false;
        }

        /**
         * Reads the data as a sequence of JSON values, so one SSE payload holding several
         * concatenated objects yields one event per object. Returns true if at least one object
         * was a recognised event; any exception makes it return false.
         */
        private boolean tryParseConverseJsonEvent(
                String eventJson,
                LiteConverseEventListener listener,
                StreamingMappingState state) {
            boolean handledConverseEvent = false;
            try (JsonParser parser = OBJECT_MAPPER.getFactory().createParser(eventJson)) {
                // readTree consumes a whole object from its START_OBJECT, so this loop sees only
                // top-level tokens and never enters nested objects; tokens that do not start an
                // object are skipped.
                while (parser.nextToken() != null) {
                    if (parser.currentToken() != JsonToken.START_OBJECT) {
                        continue;
                    }

                    JsonNode root = OBJECT_MAPPER.readTree(parser);
                    if (root == null || !root.isObject()) {
                        continue;
                    }

                    if (tryHandleConverseEventRoot(root, listener, state)) {
                        handledConverseEvent = true;
                    }
                }
                return handledConverseEvent;
            } catch (Exception ignored) {
                // Not a Converse stream event payload.
                return false;
            }
        }

        /**
         * Rebuilds the event envelope: a payload {"role":"assistant"} under "messageStart" becomes
         * {"messageStart":{"role":"assistant"}}. Null or missing payloads return false.
         */
        private boolean tryHandleConverseEventNode(
                String fieldName,
                JsonNode payload,
                LiteConverseEventListener listener,
                StreamingMappingState state) {
            if (payload == null || payload.isMissingNode() || payload.isNull()) {
                return false;
            }
            return tryHandleConverseEventRoot(OBJECT_MAPPER.createObjectNode().set(fieldName, payload), listener, state);
        }

        /**
         * Dispatches on the first recognised top-level key in the order checked below and returns
         * true on a match. Objects with no known key return false so the caller can fall back. Any
         * exception, including one thrown by a listener callback, also yields false.
         */
        private boolean tryHandleConverseEventRoot(
                JsonNode root,
                LiteConverseEventListener listener,
                StreamingMappingState state) {
            try {
                if (root == null || !root.isObject()) {
                    return false;
                }

                if (root.has("messageStart")) {
                    // A missing role defaults to "assistant".
                    String role = root.path("messageStart").path("role").asText("assistant");
                    listener.onMessageStart(new LiteBedrock.MessageStartEvent(role));
                    state.messageStartEmitted = true;
                    return true;
                }

                if (root.has("contentBlockStart")) {
                    JsonNode contentBlockStart = root.path("contentBlockStart");
                    // A missing contentBlockIndex is treated as block 0, as in every branch below.
                    int index = contentBlockStart.path("contentBlockIndex").asInt(0);
                    JsonNode toolUse = contentBlockStart.path("start").path("toolUse");
                    // Only tool-use starts are forwarded; a start without toolUse still returns
                    // true but emits nothing.
                    if (!toolUse.isMissingNode()) {
                        listener.onContentBlockStart(LiteBedrock.toolUseStartEvent(
                                toolUse.path("toolUseId").asText(""),
                                toolUse.path("name").asText(""),
                                index));
                        // Recorded as open so closeAllOpenBlocks stops it if the stream ends
                        // without a contentBlockStop for this index.
                        state.activeBlockTypes.put(index, StreamBlockType.TOOL_USE);
                    }
                    return true;
                }

                if (root.has("contentBlockDelta")) {
                    JsonNode contentBlockDelta = root.path("contentBlockDelta");
                    int index = contentBlockDelta.path("contentBlockIndex").asInt(0);
                    JsonNode delta = contentBlockDelta.path("delta");
                    // A delta with neither text, toolUse nor reasoningContent is consumed and
                    // dropped: the method still returns true, so no fallback parsing runs for it.
                    if (delta.has("text")) {
                        listener.onContentBlockDelta(LiteBedrock.textDeltaEvent(delta.path("text").asText(""), index));
                        // Marks the index as text, so a later fallback tool delta on the same
                        // index would stop it first.
                        state.activeBlockTypes.put(index, StreamBlockType.TEXT);
                    } else if (delta.has("toolUse")) {
                        String input = delta.path("toolUse").path("input").asText("");
                        listener.onContentBlockDelta(LiteBedrock.toolUseDeltaEvent(input, index));
                        state.activeBlockTypes.put(index, StreamBlockType.TOOL_USE);
                    } else if (delta.has("reasoningContent")) {
                        // Missing text or signature is passed as null instead of an empty string.
                        // Reasoning blocks are not recorded in activeBlockTypes, so
                        // closeAllOpenBlocks never stops them.
                        JsonNode reasoning = delta.path("reasoningContent");
                        listener.onContentBlockDelta(LiteBedrock.reasoningDeltaEvent(
                                reasoning.path("text").asText(null), reasoning.path("signature").asText(null), index));
                    }
                    return true;
                }

                if (root.has("contentBlockStop")) {
                    int index = root.path("contentBlockStop").path("contentBlockIndex").asInt(0);
                    listener.onContentBlockStop(LiteBedrock.contentBlockStopEvent(index));
                    // Removing the index keeps closeAllOpenBlocks from stopping this block a
                    // second time at end of stream.
                    state.activeBlockTypes.remove(index);
                    return true;
                }

                if (root.has("messageStop")) {
                    // A missing stopReason defaults to "stop". It is recorded as emitted so the
                    // completion callback adds no second messageStop.
                    String reason = root.path("messageStop").path("stopReason").asText("stop");
                    listener.onMessageStop(LiteBedrock.messageStopEvent(reason, Map.of()));
                    state.messageStopEmitted = true;
                    state.stopReason = reason;
                    return true;
                }

                if (root.has("metadata")) {
                    JsonNode metadata = root.path("metadata");
                    JsonNode usage = metadata.path("usage");
                    JsonNode metrics = metadata.path("metrics");
                    // Absent counts stay null rather than 0: {"usage":{"inputTokens":10}} gives 10
                    // input tokens and null for the rest. Of the metrics, only latencyMs is kept,
                    // and the trace is left empty.
                    listener.onMetadata(new LiteBedrock.ConverseStreamMetadataEvent(
                            new LiteBedrock.Usage(
                                    usage.path("inputTokens").isMissingNode() ? null : usage.path("inputTokens").asInt(),
                                    usage.path("outputTokens").isMissingNode() ? null : usage.path("outputTokens").asInt(),
                                    usage.path("totalTokens").isMissingNode() ? null : usage.path("totalTokens").asInt(),
                                    usage.path("cacheReadInputTokens").isMissingNode()
                                            ? null
                                            : usage.path("cacheReadInputTokens").asInt(),
                                    usage.path("cacheWriteInputTokens").isMissingNode()
                                            ? null
                                            : usage.path("cacheWriteInputTokens").asInt()),
                            LiteBedrock.Metrics.builder()
                                    .latencyMs(metrics.path("latencyMs").isMissingNode() ? null : metrics.path("latencyMs").asLong())
                                    .build(),
                            LiteBedrock.Trace.builder().build()));
                    return true;
                }
            } catch (Exception ignored) {
                return false;
            }

            // Reached only when the object has none of the recognised keys.
            return false;
        }

        /**
         * Opens the block type needed for the next fallback delta on an index. A different type
         * already open there is stopped first. Only tool use gets an explicit start event, since
         * text begins with its first delta. Null tool ids and names become empty strings.
         */
        private void switchBlockTypeIfNeeded(
                int index,
                StreamBlockType nextType,
                LiteConverseEventListener listener,
                StreamingMappingState state,
                String toolUseId,
                String toolName) {
            StreamBlockType currentType = state.activeBlockTypes.get(index);
            if (currentType == nextType) {
                return;
            }

            if (currentType != null) {
                listener.onContentBlockStop(LiteBedrock.contentBlockStopEvent(index));
            }

            if (nextType == StreamBlockType.TOOL_USE) {
                listener.onContentBlockStart(
                        LiteBedrock.toolUseStartEvent(
                                toolUseId == null ? "" : toolUseId,
                                toolName == null ? "" : toolName,
                                index));
            }

            state.activeBlockTypes.put(index, nextType);
        }

        private void closeAllOpenBlocks(LiteConverseEventListener listener, StreamingMappingState state) {
            // Iterating a copy emits stops in ascending index order, so open blocks 2 and 0 give
            // stop 0 then stop 2. Clearing the map afterwards makes a second call emit nothing.
            for (Integer index : new TreeMap<>(state.activeBlockTypes).keySet()) {
                listener.onContentBlockStop(LiteBedrock.contentBlockStopEvent(index));
            }
            state.activeBlockTypes.clear();
        }
    }

    /**
     * Kinds of block the mapping state tracks as open; reasoning blocks are not tracked.
     */
    private enum StreamBlockType {
        TEXT,
        TOOL_USE
    }

    /**
     * Per-stream mapping state, created in stream and touched only by that stream's callbacks; it
     * has no synchronisation of its own.
     */
    private static final class StreamingMappingState {
        private boolean messageStartEmitted;
        private boolean messageStopEmitted;
        /**
         * Last finish or stop reason seen; used as the reason when a messageStop has to be
         * synthesised at completion.
         */
        private String stopReason;
        /**
         * Open block type per content block index; the TreeMap keeps the indexes sorted.
         */
        private final Map<Integer, StreamBlockType> activeBlockTypes = new TreeMap<>();
    }

    private static final class LiteStreamingHandle implements StreamingHandle {

        /**
         * volatile makes a cancel on one thread visible to isCancelled on another.
         */
        private volatile boolean cancelled;

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Converts the accumulated Converse response into a langchain4j ChatResponse.
     */
    private static final class ConverseResponseAdapter {

        static ChatResponse toChatResponse(
                LiteBedrock.ConverseResponse response,
                String modelName,
                boolean returnThinking) {
            // The response id is a fresh random UUID rather than anything taken from the stream.
            return ChatResponse.builder()
                    .aiMessage(aiMessageFrom(response, returnThinking))
                    .id(UUID.randomUUID().toString())
                    .modelName(modelName)
                    .finishReason(finishReasonFrom(response.stopReason()))
                    .tokenUsage(tokenUsageFrom(response))
                    .build();
        }

        private static AiMessage aiMessageFrom(LiteBedrock.ConverseResponse response, boolean returnThinking) {
            List<String> texts = new ArrayList<>();
            List<ToolExecutionRequest> toolExecutionRequests = new ArrayList<>();
            String thinking = null;

            // With no output or no message, the result is an AiMessage with null text and no tool
            // requests.
            if (response.output() != null && response.output().message() != null) {
                // Each block adds to at most one category, checked in order: text, then tool use,
                // then reasoning text.
                for (LiteBedrock.ContentBlock contentBlock : response.output().message().content()) {
                    if (contentBlock.text() != null) {
                        texts.add(contentBlock.text());
                    } else if (contentBlock.toolUse() != null) {
                        // A tool use without input gets "{}" as its arguments, so arguments are
                        // never null.
                        String args = contentBlock.toolUse().input() == null
                                ? "{}"
                                : contentBlock.toolUse().input().rawJson();
                        toolExecutionRequests.add(ToolExecutionRequest.builder()
                                .id(contentBlock.toolUse().toolUseId())
                                .name(contentBlock.toolUse().name())
                                .arguments(args)
                                .build());
                    } else if (contentBlock.reasoningContent() != null
                            && contentBlock.reasoningContent().reasoningText() != null) {
                        // Thinking is kept only when returnThinking is set; with several reasoning
                        // blocks, the last one's text wins.
                        if (returnThinking) {
                            thinking = contentBlock.reasoningContent().reasoningText().text();
                        }
                    }
                }
            }

            // Text blocks are joined by a blank line, so "a" and "b" give "a\n\nb"; with no text
            // blocks the text is null instead of "".
            String text = texts.isEmpty() ? null : String.join("\n\n", texts);
            return AiMessage.builder()
                    .text(text)
                    .thinking(thinking)
                    .toolExecutionRequests(toolExecutionRequests)
                    .build();
        }

        /**
         * Accepts both OpenAI-style and Converse stop reasons, so "stop" and "end_turn" both mean
         * STOP; null and any other value, such as "length", become OTHER.
         */
        private static FinishReason finishReasonFrom(String stopReason) {
            if (stopReason == null) {
                return FinishReason.OTHER;
            }
            return switch (stopReason) {
                case "stop", "end_turn" -> FinishReason.STOP;
                case "max_tokens" -> FinishReason.LENGTH;
                case "tool_use" -> FinishReason.TOOL_EXECUTION;
                case "content_filtered" -> FinishReason.CONTENT_FILTER;
                default -> FinishReason.OTHER;
            };
        }

        /**
         * Without usage, the result is a token usage with no counts set.
         */
        private static TokenUsage tokenUsageFrom(LiteBedrock.ConverseResponse response) {
            if (response.usage() == null) {
                return QlikLlmGatewayTokenUsage.builder().build();
            }

            QlikLlmGatewayTokenUsage.Builder tokenUsageBuilder = QlikLlmGatewayTokenUsage.builder()
                    .inputTokenCount(response.usage().inputTokens())
                    .outputTokenCount(response.usage().outputTokens())
                    .totalTokenCount(response.usage().totalTokens());

            // With 100 input tokens and 40 cache-read tokens, the input count becomes 140 and the
            // cached-token detail is 40. Cache-write tokens are not carried into the result.
            Integer cachedReadInputTokens = response.usage().cacheReadInputTokens();
            if (cachedReadInputTokens != null) {
                QlikLlmGatewayTokenUsage.InputTokensDetails inputTokensDetails = QlikLlmGatewayTokenUsage.InputTokensDetails.builder()
                        .cachedTokens(cachedReadInputTokens)
                        .build();
                tokenUsageBuilder.inputTokensDetails(inputTokensDetails);
                // Cached tokens are counted as part of the input token count.
                tokenUsageBuilder.inputTokenCount(response.usage().inputTokens() + cachedReadInputTokens);
            }

            return tokenUsageBuilder.build();
        }
    }
}
