/*
 * Synchronous langchain4j chat model backed by an HTTP gateway client. A nested builder collects
 * optional settings, and the constructor resolves each one against hard defaults or a supplied
 * parameter object into final fields, including one merged parameter set. Each doChat call
 * validates the request's parameters and converts them to the gateway request format. It then
 * sends the request through the client under langchain4j's retry helper and maps the parsed reply
 * plus the raw HTTP response into a ChatResponse with metadata. The static builder() lets a
 * service-loaded factory supply the builder in place of the default one.
 */
package org.talend.studio.qlik.llmgateway;

import static dev.langchain4j.internal.RetryUtils.withRetryMappingExceptions;
import static dev.langchain4j.internal.Utils.copy;
import static dev.langchain4j.internal.Utils.getOrDefault;
import static dev.langchain4j.model.ModelProvider.OPEN_AI;
import static dev.langchain4j.spi.ServiceHelper.loadFactories;
import static java.time.Duration.ofSeconds;
import static java.util.Arrays.asList;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.aiMessageFrom;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.finishReasonFrom;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.fromQlikLlmGatewayResponseFormat;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.tokenUsageFrom;

import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.DefaultChatRequestParameters;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.response.ChatResponse;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayClient;
import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils;
import org.talend.studio.qlik.llmgateway.spi.QlikLlmGatewayChatModelBuilderFactory;

public class QlikLlmGatewayChatModel implements ChatModel {

	/**
	 * Built once in the constructor and shared by every doChat call.
	 */
	private final QlikLlmGatewayClient client;
	/**
	 * Retry limit handed to the retry helper on each call; 2 when the builder left it null.
	 */
	private final Integer maxRetries;

	// parameters
	private final QlikLlmGatewayChatRequestParameters defaultRequestParameters;
	/**
	 * Raw format string from the builder's String overload of responseFormat, kept only so
	 * supportedCapabilities can test for json_schema.
	 */
	private final String responseFormatString;
	private final Set<Capability> supportedCapabilities;
	private final boolean strictJsonSchema;
	private final boolean strictTools;
	private final boolean returnThinking;

	private final List<ChatModelListener> listeners;

	/**
	 * Every builder value is optional; nulls are replaced by hard defaults or by values from
	 * builder.defaultRequestParameters.
	 */
	public QlikLlmGatewayChatModel(QlikLlmGatewayChatModelBuilder builder) {
		// The single timeout setting feeds both connect and read timeouts; when it is null they
		// differ, 15 seconds to connect and 60 seconds to read.
		this.client = QlikLlmGatewayClient.builder().httpClientBuilder(builder.httpClientBuilder)
				.baseUrl(getOrDefault(builder.baseUrl, "https://llm-gateway.example/api/core/ai-platform"))
				.apiKey(builder.apiKey).organizationId(builder.organizationId).projectId(builder.projectId)
				.connectTimeout(getOrDefault(builder.timeout, ofSeconds(15))).readTimeout(getOrDefault(builder.timeout, ofSeconds(60))).logRequests(getOrDefault(builder.logRequests, false))
				.logResponses(getOrDefault(builder.logResponses, false)).logger(builder.logger)
				.userAgent("langchain4j-qlik-llmgateway").customHeaders(builder.customHeaders)
				.customQueryParams(builder.customQueryParams).build();

		this.maxRetries = getOrDefault(builder.maxRetries, 2);

		ChatRequestParameters commonParameters;
		// Only a supplied default parameter object is validated here; per-call parameters are
		// validated again in doChat.
		if (builder.defaultRequestParameters != null) {
			QlikLlmGatewayUtils.validate(builder.defaultRequestParameters);
			commonParameters = builder.defaultRequestParameters;
		} else {
			commonParameters = DefaultChatRequestParameters.EMPTY;
		}

		QlikLlmGatewayChatRequestParameters qlikLlmGatewayParameters;
		// instanceof is false for null and for plain common parameters, so in those cases the
		// gateway-specific flags come only from the builder fields.
		if (builder.defaultRequestParameters instanceof QlikLlmGatewayChatRequestParameters) {
			qlikLlmGatewayParameters = (QlikLlmGatewayChatRequestParameters) builder.defaultRequestParameters;
		} else {
			qlikLlmGatewayParameters = QlikLlmGatewayChatRequestParameters.EMPTY;
		}

		// Builder fields win over the supplied defaults: builder temperature null with a default
		// of 0.2 gives 0.2, while a builder temperature of 0.7 gives 0.7. Tool specifications,
		// tool choice and custom parameters have no builder field and are taken only from the
		// supplied parameter objects.
		this.defaultRequestParameters = QlikLlmGatewayChatRequestParameters.builder()
				// common parameters
				.modelName(getOrDefault(builder.modelName, commonParameters.modelName()))
				.temperature(getOrDefault(builder.temperature, commonParameters.temperature()))
				.topP(getOrDefault(builder.topP, commonParameters.topP()))
				.frequencyPenalty(getOrDefault(builder.frequencyPenalty, commonParameters.frequencyPenalty()))
				.presencePenalty(getOrDefault(builder.presencePenalty, commonParameters.presencePenalty()))
				.maxOutputTokens(getOrDefault(builder.maxTokens, commonParameters.maxOutputTokens()))
				.stopSequences(getOrDefault(builder.stop, commonParameters.stopSequences()))
				.toolSpecifications(commonParameters.toolSpecifications()).toolChoice(commonParameters.toolChoice())
				.responseFormat(getOrDefault(builder.responseFormat, commonParameters.responseFormat()))
				// Qlik LLM Gateway-specific parameters
				.runInvisibleTextScan(
						getOrDefault(builder.runInvisibleTextScan, qlikLlmGatewayParameters.runInvisibleTextScan()))
				.runPiiScan(getOrDefault(builder.runPiiScan, qlikLlmGatewayParameters.runPiiScan()))
				.runPromptInjectionScan(
						getOrDefault(builder.runPromptInjectionScan, qlikLlmGatewayParameters.runPromptInjectionScan()))
				.runSecretsScan(getOrDefault(builder.runSecretsScan, qlikLlmGatewayParameters.runSecretsScan()))
				.scanSystemPrompt(getOrDefault(builder.scanSystemPrompt, qlikLlmGatewayParameters.scanSystemPrompt()))
				.multimodal(getOrDefault(builder.multimodal, qlikLlmGatewayParameters.multimodal()))
				.customParameters(qlikLlmGatewayParameters.customParameters()).build();

		this.responseFormatString = builder.responseFormatString;
		// The builder's set may be null if never set; its copy is what supportedCapabilities
		// starts from.
		this.supportedCapabilities = copy(builder.supportedCapabilities);
		this.strictJsonSchema = getOrDefault(builder.strictJsonSchema, false);
		this.strictTools = getOrDefault(builder.strictTools, false);
		this.returnThinking = getOrDefault(builder.returnThinking, false);
		this.listeners = copy(builder.listeners);
	}

	@Override
	public QlikLlmGatewayChatRequestParameters defaultRequestParameters() {
		return defaultRequestParameters;
	}

	@Override
	public Set<Capability> supportedCapabilities() {
		// Works on a new HashSet so adding the JSON-schema capability never alters the stored
		// field, and repeated calls give the same result.
		Set<Capability> capabilities = new HashSet<>(supportedCapabilities);
		// Capability is granted only when responseFormat was set through the String overload with
		// exactly json_schema; setting a ResponseFormat object does not trigger it.
		if ("json_schema".equals(responseFormatString)) {
			capabilities.add(Capability.RESPONSE_FORMAT_JSON_SCHEMA);
		}
		return capabilities;
	}

	@Override
	public ChatResponse doChat(ChatRequest chatRequest) {
		// The request's parameters must already be the gateway parameter type; any other type
		// fails this cast with ClassCastException.
		var parameters = (QlikLlmGatewayChatRequestParameters) chatRequest.parameters();

		QlikLlmGatewayUtils.validate(parameters);

		// The strictTools and strictJsonSchema flags set on the model, not per request, shape how
		// tools and JSON schemas are written into the outgoing request.
		var qlikLlmGatewayRequest = QlikLlmGatewayUtils.toQlikLlmGatewayChatRequest(chatRequest, parameters, strictTools,
				strictJsonSchema).build();

		// The HTTP call is wrapped in the retry helper with maxRetries as its limit. executeRaw
		// returns both the parsed body and the raw HTTP response, and the raw response is later
		// exposed in the metadata.
		var parsedAndRawResponse = withRetryMappingExceptions(
				() -> client.chatCompletion(qlikLlmGatewayRequest).executeRaw(), maxRetries);

		var qlikLlmGatewayResponse = parsedAndRawResponse.parsedResponse();

		// The reply must hold at least one choice: the finish reason is read from the first one,
		// via get(0).
		var responseMetadata = QlikLlmGatewayChatResponseMetadata.builder()
				.id(qlikLlmGatewayResponse.id()).modelName(qlikLlmGatewayResponse.model())
				.tokenUsage(tokenUsageFrom(qlikLlmGatewayResponse.usage()))
				.finishReason(finishReasonFrom(qlikLlmGatewayResponse.choices().get(0).finishReason()))
				.created(qlikLlmGatewayResponse.createdAt()).rawHttpResponse(parsedAndRawResponse.rawHttpResponse())
				.build();

		// returnThinking decides whether reasoning content from the reply is carried into the
		// AiMessage.
		return ChatResponse.builder().aiMessage(aiMessageFrom(qlikLlmGatewayResponse, returnThinking))
				.metadata(responseMetadata).build();
	}

	@Override
	public List<ChatModelListener> listeners() {
		return listeners;
	}

	@Override
	public ModelProvider provider() {
		return OPEN_AI;
	}

	/**
	 * Asks the service loader for builder factories and returns the builder from the first one
	 * found; only when none is registered does it fall back to a plain builder.
	 */
	public static QlikLlmGatewayChatModelBuilder builder() {
		for (QlikLlmGatewayChatModelBuilderFactory factory : loadFactories(
				QlikLlmGatewayChatModelBuilderFactory.class)) {
			return factory.get();
		}
		return new QlikLlmGatewayChatModelBuilder();
	}

	/**
	 * Mutable, unsynchronized holder of settings; every field starts null, meaning "use the
	 * default", and each setter returns this for chaining.
	 */
	public static class QlikLlmGatewayChatModelBuilder {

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
		private Set<dev.langchain4j.model.chat.Capability> supportedCapabilities;
		private ResponseFormat responseFormat;
		private String responseFormatString;
		private Boolean strictJsonSchema;
		private Boolean strictTools;
		private Boolean returnThinking;
		private Duration timeout;
		private Integer maxRetries;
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

		public QlikLlmGatewayChatModelBuilder httpClientBuilder(HttpClientBuilder httpClientBuilder) {
			this.httpClientBuilder = httpClientBuilder;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder defaultRequestParameters(ChatRequestParameters parameters) {
			this.defaultRequestParameters = parameters;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder modelName(String modelName) {
			this.modelName = modelName;
			return this;
		}

		/**
		 * Stores the enum's wire identifier from its toString, not the constant name.
		 */
		public QlikLlmGatewayChatModelBuilder modelName(QlikLlmGatewayChatModelName modelName) {
			this.modelName = modelName.toString();
			return this;
		}

		/**
		 * @param baseUrl the endpoint url
		 * @return Qlik LLM Gateway client builder
		 */
		public QlikLlmGatewayChatModelBuilder baseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}

		/**
		 * @param apiKey the API key to interact with the Qlik LLM Gateway
		 * @return Qlik LLM Gateway client builder
		 */
		public QlikLlmGatewayChatModelBuilder apiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		/**
		 * @param organizationId the organisation ID
		 * @return Qlik LLM Gateway client builder
		 */
		public QlikLlmGatewayChatModelBuilder organizationId(String organizationId) {
			this.organizationId = organizationId;
			return this;
		}

		/**
		 * @param projectId the project ID
		 * @return Qlik LLM Gateway client builder
		 */
		public QlikLlmGatewayChatModelBuilder projectId(String projectId) {
			this.projectId = projectId;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder temperature(Double temperature) {
			this.temperature = temperature;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder topP(Double topP) {
			this.topP = topP;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder stop(List<String> stop) {
			this.stop = stop;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder maxTokens(Integer maxTokens) {
			this.maxTokens = maxTokens;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder presencePenalty(Double presencePenalty) {
			this.presencePenalty = presencePenalty;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder frequencyPenalty(Double frequencyPenalty) {
			this.frequencyPenalty = frequencyPenalty;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder responseFormat(ResponseFormat responseFormat) {
			this.responseFormat = responseFormat;
			return this;
		}

		/**
		 * Sets both the converted ResponseFormat and the raw string; a later call to the
		 * ResponseFormat overload replaces the object but leaves the raw string, so the
		 * json_schema capability can remain.
		 */
		public QlikLlmGatewayChatModelBuilder responseFormat(String responseFormat) {
			this.responseFormat = fromQlikLlmGatewayResponseFormat(responseFormat);
			this.responseFormatString = responseFormat;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder supportedCapabilities(
				Set<dev.langchain4j.model.chat.Capability> supportedCapabilities) {
			this.supportedCapabilities = supportedCapabilities;
			return this;
		}

		/**
		 * Varargs form that collects the given capabilities into a set; duplicates collapse.
		 */
		public QlikLlmGatewayChatModelBuilder supportedCapabilities(dev.langchain4j.model.chat.Capability... supportedCapabilities) {
			return supportedCapabilities(new HashSet<>(asList(supportedCapabilities)));
		}

		public QlikLlmGatewayChatModelBuilder strictJsonSchema(Boolean strictJsonSchema) {
			this.strictJsonSchema = strictJsonSchema;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder strictTools(Boolean strictTools) {
			this.strictTools = strictTools;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder returnThinking(Boolean returnThinking) {
			this.returnThinking = returnThinking;
			return this;
		}

		/**
		 * One value used for both connect and read timeouts of the client.
		 */
		public QlikLlmGatewayChatModelBuilder timeout(Duration timeout) {
			this.timeout = timeout;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder maxRetries(Integer maxRetries) {
			this.maxRetries = maxRetries;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder logRequests(Boolean logRequests) {
			this.logRequests = logRequests;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder logResponses(Boolean logResponses) {
			this.logResponses = logResponses;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder logger(Logger logger) {
			this.logger = logger;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder customHeaders(Map<String, String> customHeaders) {
			this.customHeaders = customHeaders;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder customQueryParams(Map<String, String> customQueryParams) {
			this.customQueryParams = customQueryParams;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder listeners(List<ChatModelListener> listeners) {
			this.listeners = listeners;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder runPromptInjectionScan(Boolean runPromptInjectionScan) {
			this.runPromptInjectionScan = runPromptInjectionScan;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder runInvisibleTextScan(Boolean runInvisibleTextScan) {
			this.runInvisibleTextScan = runInvisibleTextScan;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder runPiiScan(Boolean runPiiScan) {
			this.runPiiScan = runPiiScan;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder runSecretsScan(Boolean runSecretsScan) {
			this.runSecretsScan = runSecretsScan;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder scanSystemPrompt(Boolean scanSystemPrompt) {
			this.scanSystemPrompt = scanSystemPrompt;
			return this;
		}

		public QlikLlmGatewayChatModelBuilder multimodal(Boolean multimodal) {
			this.multimodal = multimodal;
			return this;
		}

		/**
		 * Each call builds an independent model from the builder's current values.
		 */
		public QlikLlmGatewayChatModel build() {
			return new QlikLlmGatewayChatModel(this);
		}
	}
}
