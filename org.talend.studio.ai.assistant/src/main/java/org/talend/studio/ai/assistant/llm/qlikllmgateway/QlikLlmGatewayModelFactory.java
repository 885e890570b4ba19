/*
 * Builds blocking and streaming chat models for the LLM gateway, plus a matching token-usage
 * parser. All builders share the same base URL, the API key and model name from preferences, and
 * the same switches: all four content scans on, system prompt unscanned, multimodal off.
 * Temperature is set only for models the preferences mark as supporting it. The streaming path
 * picks one of two model classes from the response API version option and wraps the caller's
 * listener in an adapter. The gateway URL is resolved once and kept in a static field for the life
 * of the class.
 */
package org.talend.studio.ai.assistant.llm.qlikllmgateway;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.general.ConnectionBean;
import org.talend.core.service.ICloudSignOnService;
import org.talend.repository.remoteprovider.client.ClientFactory;
import org.talend.repository.remoteprovider.client.IClient;
import org.talend.repository.remoteprovider.client.ITicClient;
import org.talend.repository.remoteprovider.rest.RestUtil;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.IStreamingEventListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.llm.LLmModelFactory;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;
import org.talend.studio.ai.assistant.pref.QlikLlmGatewayPreferences;
import org.talend.studio.qlik.llmgateway.AbstractQlikLikeStreamingChatModel;
import org.talend.studio.qlik.llmgateway.IQlikLlmGatewayStreamingEventListener;
import org.talend.studio.qlik.llmgateway.QlikLlmGatewayChatModel;
import org.talend.studio.qlik.llmgateway.QlikLlmGatewayStreamingChatModel;
import org.talend.studio.qlik.llmgateway.QlikLlmGatewayStreamingV2ChatModel;

public class QlikLlmGatewayModelFactory {

	/**
	 * Used only to report an empty tenant while the gateway URL is being resolved.
	 */
	private static Logger LOGGER = Logger.getLogger(QlikLlmGatewayModelFactory.class);

	/**
	 * Created on the first call to get(); the private constructor leaves get() as the only way to
	 * obtain an instance.
	 */
	private static QlikLlmGatewayModelFactory inst;
	/**
	 * Cached base URL. It stays null until a resolution succeeds, so a failed or empty-tenant
	 * lookup is tried again on the next build.
	 */
	private static String QLIK_LLM_GATEWAY_URL;

	public static QlikLlmGatewayModelFactory get() {
		if (inst == null) {
			inst = new QlikLlmGatewayModelFactory();
		}
		return inst;
	}

	private QlikLlmGatewayModelFactory() {
	}

	/**
	 * Builds the default streaming LLM.
	 * @param hasToolCall whether the model is used with tool calls
	 * @return LLM
	 */
	public StreamingChatModel buildDefaultStreamingLLM(boolean hasToolCall) {
		// Passes a null listener, so the adapter inside the built model receives streaming events
		// but forwards none of them.
		return buildDefaultStreamingLLM(hasToolCall, null);
	}

	public StreamingChatModel buildDefaultStreamingLLM(boolean hasToolCall, IStreamingEventListener streamingEventListener) {
		StreamingChatModel defaultModel = null;
		defaultModel = buildQlikLlmGatewayStreamingModel(hasToolCall, streamingEventListener);
		return defaultModel;
	}

	public ChatModel buildDefaultLLM(boolean hasToolCall) {
		ChatModel defaultModel = null;
		defaultModel = buildQlikLlmGatewayModel(hasToolCall);
		return defaultModel;
	}
	
	public TokenUsageParser buildTokenUsageParser() {
		TokenUsageParser tokenUsage = null;
		QlikLlmGatewayTokenUsageParser usage = new QlikLlmGatewayTokenUsageParser();
		// Primes the parser with the same preference model name that the chat model builders use.
		usage.updateModel(getQlikLlmGatewayModel());
		tokenUsage = usage;
		// The parser's enable flag comes from the gateway preferences. Whether the streaming
		// models report usage is set separately, through streamReport from CommonAiPreferences.
		tokenUsage.setEnable(QlikLlmGatewayPreferences.get().isTokenUsage());
	    return tokenUsage;
		
	}

	private StreamingChatModel buildQlikLlmGatewayStreamingModel(boolean hasToolCall) {
		return buildQlikLlmGatewayStreamingModel(hasToolCall,null);
	}

	private StreamingChatModel buildQlikLlmGatewayStreamingModel(boolean hasToolCall, IStreamingEventListener streamingEventListener) {
		String apiKey = QlikLlmGatewayPreferences.get().getApiKey();
		AbstractQlikLikeStreamingChatModel qlikLlmGatewayModel = null;
		// Only the exact string "2" selects the V2 model; any other value, null included, falls
		// back to the original streaming model.
		if (StringUtils.equals(AiAssistantConst.AiOptions.responseApiVersion(), "2")) {
			qlikLlmGatewayModel = buildStreamingV2Model(streamingEventListener, apiKey);
		} else {
			qlikLlmGatewayModel = buildStreamingModel(streamingEventListener, apiKey);
		}
		return qlikLlmGatewayModel;
	}

	/**
	 * These scan switches, like the three below, always return true, so every builder requests all
	 * four scans.
	 */
	private boolean isRunSecretsScan() {
		return true;
	}

	private boolean isRunInvisibleTextScan() {
		return true;
	}

	private boolean isRunPiiScan() {
		return true;
	}

	private boolean isRunPromptInjectionScan() {
		return true;
	}

	private AbstractQlikLikeStreamingChatModel buildStreamingModel(IStreamingEventListener streamingEventListener,
			String apiKey) {
		String modelName = getQlikLlmGatewayModel();
		QlikLlmGatewayStreamingChatModel.QlikLlmGatewayStreamingChatModelBuilder builder = QlikLlmGatewayStreamingChatModel.builder()
				.baseUrl(getQlikLlmGatewayUrl())
				.apiKey(apiKey)
				.scanSystemPrompt(false)
				.runPromptInjectionScan(isRunPromptInjectionScan())
				.runPiiScan(isRunPiiScan())
				.runInvisibleTextScan(isRunInvisibleTextScan())
				.runSecretsScan(isRunSecretsScan())
				.multimodal(false)
				.logRequests(LLmModelFactory.isLogAiRequest())
				.logResponses(LLmModelFactory.isLogAiResponse())
				.modelName(modelName).streamReport(CommonAiPreferences.get().isTokenUsage())
				.streamingEventListener(new IQlikLlmGatewayStreamingEventListener() {
					@Override
					public void onPartialResponse(Object response) {
						if (streamingEventListener != null) {
							streamingEventListener.onPartialResponse(response);
						}
					}

					@Override
					public void onComplete() {
						if (streamingEventListener != null) {
							streamingEventListener.onComplete();
						}
					}

					@Override
					public void onError(Throwable throwable) {
						if (streamingEventListener != null) {
							streamingEventListener.onError(throwable);
						}
					}
				});
		// If the preferences do not mark this model as supporting temperature, the builder gets no
		// temperature value at all.
		if (QlikLlmGatewayPreferences.get().isSupportTemperature(modelName)) {
			builder.temperature(QlikLlmGatewayPreferences.get().getTemperature());
		}
		QlikLlmGatewayStreamingChatModel qlikLlmGatewayModel = builder.build();
		return qlikLlmGatewayModel;
	}

	private AbstractQlikLikeStreamingChatModel buildStreamingV2Model(IStreamingEventListener streamingEventListener,
																	String apiKey) {
		String modelName = getQlikLlmGatewayModel();
		QlikLlmGatewayStreamingV2ChatModel.Builder builder = QlikLlmGatewayStreamingV2ChatModel.builder()
				.baseUrl(getQlikLlmGatewayUrl())
				.apiKey(apiKey)
				.scanSystemPrompt(false)
				.runPromptInjectionScan(isRunPromptInjectionScan())
				.runPiiScan(isRunPiiScan())
				.runInvisibleTextScan(isRunInvisibleTextScan())
				.runSecretsScan(isRunSecretsScan())
				.multimodal(false)
				.logRequests(LLmModelFactory.isLogAiRequest())
				.logResponses(LLmModelFactory.isLogAiResponse())
				.modelName(modelName).streamReport(CommonAiPreferences.get().isTokenUsage())
				.enableCache(QlikLlmGatewayPreferences.get().isEnableCache())
				.streamingEventListener(new IQlikLlmGatewayStreamingEventListener() {
					@Override
					public void onPartialResponse(Object response) {
						if (streamingEventListener != null) {
							streamingEventListener.onPartialResponse(response);
						}
					}

					@Override
					public void onComplete() {
						if (streamingEventListener != null) {
							streamingEventListener.onComplete();
						}
					}

					@Override
					public void onError(Throwable throwable) {
						if (streamingEventListener != null) {
							streamingEventListener.onError(throwable);
						}
					}
				});
		if (QlikLlmGatewayPreferences.get().isSupportTemperature(modelName)) {
			builder.temperature(QlikLlmGatewayPreferences.get().getTemperature());
		}
		QlikLlmGatewayStreamingV2ChatModel qlikLlmGatewayModel = builder.build();
		return qlikLlmGatewayModel;
	}


	/**
	 * The blocking model has no listener, stream report or cache option, but uses the same URL,
	 * key, scans and temperature rule as the streaming ones.
	 */
	private ChatModel buildQlikLlmGatewayModel(boolean hasToolCall) {
		String apiKey = QlikLlmGatewayPreferences.get().getApiKey();
		String modelName = getQlikLlmGatewayModel();
		QlikLlmGatewayChatModel.QlikLlmGatewayChatModelBuilder builder = QlikLlmGatewayChatModel.builder()
				.baseUrl(getQlikLlmGatewayUrl())
				.apiKey(apiKey)
				.scanSystemPrompt(false)
				.runPromptInjectionScan(isRunPromptInjectionScan())
				.runPiiScan(isRunPiiScan())
				.runInvisibleTextScan(isRunInvisibleTextScan())
				.runSecretsScan(isRunSecretsScan())
				.multimodal(false)
				.logRequests(LLmModelFactory.isLogAiRequest())
				.logResponses(LLmModelFactory.isLogAiResponse())
				.modelName(modelName);
		if (QlikLlmGatewayPreferences.get().isSupportTemperature(modelName)) {
			builder.temperature(QlikLlmGatewayPreferences.get().getTemperature());
		}
		
		return builder.build();
	}

	/**
	 * Resolution order: a system property is taken as it stands and cached. Otherwise, when the
	 * client is an ITicClient, the tenant is looked up with the current connection's user and
	 * password, and the URL is built from it under the ai-platform path. With any other client
	 * type, or when an exception reaches ExceptionHandler, the result is null and nothing is
	 * cached.
	 */
	private String getQlikLlmGatewayUrl() {
		if (QLIK_LLM_GATEWAY_URL == null) {
			if (System.getProperty("qlik.llmgateway.url") != null) {
				QLIK_LLM_GATEWAY_URL = System.getProperty("qlik.llmgateway.url");
				return QLIK_LLM_GATEWAY_URL;
			}
			
			try {
				IClient client = ClientFactory.getInstance().getClient();
				if (client instanceof ITicClient) {
					// If no connection bean is returned, the getUser call below throws and the
					// catch handles it, so the URL stays unresolved.
					ConnectionBean currentSelectedConnBean = ICloudSignOnService.get().getConnectionBean();
					String tenant = (((ITicClient) client).getQCSTenant(currentSelectedConnBean.getUser(), currentSelectedConnBean.getPassword()));
					// An empty tenant is logged and nothing is cached, so the next call tries again.
					if (StringUtils.isEmpty(tenant)) {
						LOGGER.error("QCS Tenant is empty, cannot get available models from Qlik LLM Gateway.");
						return null;
					}
					// The URL is cached only after a non-empty tenant is found, so later builds
					// skip the remote lookup.
					QLIK_LLM_GATEWAY_URL = RestUtil.createResourceUrl(tenant, "api/core/ai-platform");
				}
			} catch (Exception e) {
				ExceptionHandler.process(e);
			}
		}
		return QLIK_LLM_GATEWAY_URL;
	}

	/**
	 * The model name comes straight from preferences; unlike the OpenAI factory, no system
	 * property overrides it here.
	 */
	private String getQlikLlmGatewayModel() {
		return QlikLlmGatewayPreferences.get().getAiModel();
	}

}
