/*
 * Builds blocking and streaming chat models and a token-usage parser for an OpenAI endpoint, all
 * from the same settings. Each public build method delegates to a private builder. That builder
 * takes the key from getApiKey, the model name from getOpenAiModel, the logging flags from
 * LLmModelFactory and the sampling options from OpenAiPreferences. Nothing is cached, so every
 * build reads the current settings. buildTokenUsageParser seeds its parser with the same model
 * name the chat models get, so costs are priced for the model in use.
 */
package org.talend.studio.ai.assistant.llm.openai;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import org.talend.core.model.general.ConnectionBean;
import org.talend.repository.ui.login.LoginHelper;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.llm.LLmModelFactory;
import org.talend.studio.ai.assistant.pref.OpenAiPreferences;

public class OpenAiModelFactory {

	/**
	 * Created on the first call to get(); the private constructor leaves get() as the only way to
	 * obtain an instance.
	 */
	private static OpenAiModelFactory inst;

	public static OpenAiModelFactory get() {
		if (inst == null) {
			inst = new OpenAiModelFactory();
		}
		return inst;
	}

	private OpenAiModelFactory() {
	}

	/**
	 * Builds the default streaming LLM.
	 * @param hasToolCall whether the model is used with tool calls
	 * @return LLM
	 */
	public StreamingChatModel buildDefaultStreamingLLM(boolean hasToolCall) {
		StreamingChatModel defaultModel = null;
		defaultModel = buildOpenAiStreamingModel(hasToolCall);
		return defaultModel;
	}

	public ChatModel buildDefaultLLM(boolean hasToolCall) {
		ChatModel defaultModel = null;
		defaultModel = buildOpenAiModel(hasToolCall);
		return defaultModel;
	}
	
	/**
	 * The enable flag is read from the token-usage preference once, at build time; while it is
	 * off, OpenAiTokenUsageParser.calcTokenUsageData returns null instead of a report.
	 */
	public TokenUsageParser buildTokenUsageParser() {
		TokenUsageParser tokenUsage = null;
		OpenAiTokenUsageParser usage = new OpenAiTokenUsageParser();
		usage.updateModel(getOpenAiModel());
		tokenUsage = usage;
		tokenUsage.setEnable(OpenAiPreferences.get().isTokenUsage());
	    return tokenUsage;
		
	}

	private StreamingChatModel buildOpenAiStreamingModel(boolean hasToolCall) {
		String apiKey = getApiKey();
		Boolean parallelToolCalls = null;

		OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder = OpenAiStreamingChatModel.builder()
			.apiKey(apiKey)
			.logRequests(LLmModelFactory.isLogAiRequest())
			.logResponses(LLmModelFactory.isLogAiResponse())
			.modelName(getOpenAiModel())
			.store(false)
			.parallelToolCalls(parallelToolCalls);

		// On the streaming builder, temperature and top-p are set only when the preference yields
		// a value, so a null preference leaves that option unset.
		Double temperature = OpenAiPreferences.get().getTemperature();
		Double topP = OpenAiPreferences.get().getTopP();
		if (temperature != null) {
		    builder = builder.temperature(temperature);
		}
		if (topP != null) {
		    builder = builder.topP(topP);
		}

		OpenAiStreamingChatModel openAiModel = builder.build();
		return openAiModel;
	}

	private ChatModel buildOpenAiModel(boolean hasToolCall) {
		String apiKey = getApiKey();
		// Unlike the streaming builder, temperature and top-p are handed to the builder directly,
		// including when the preference returns null.
		ChatModel openAiModel = OpenAiChatModel.builder().apiKey(apiKey)
				.logRequests(LLmModelFactory.isLogAiRequest())
				.logResponses(LLmModelFactory.isLogAiResponse()).modelName(getOpenAiModel())
				.store(false)
				.temperature(OpenAiPreferences.get().getTemperature())
				.topP(OpenAiPreferences.get().getTopP())
				.build();
		return openAiModel;
	}

	/**
	 * Looks for the key in a fixed order: the system property wins, then the access token of the
	 * currently selected login connection; if neither exists the result is null.
	 */
	private String getApiKey() {
		if (System.getProperty("qlik.llmgateway.token") != null) {
			return System.getProperty("qlik.llmgateway.token");
		}
		
		ConnectionBean currentSelectedConnBean = LoginHelper.getInstance().getCurrentSelectedConnBean();
		if (currentSelectedConnBean != null && currentSelectedConnBean.getQcsLLMGatewayToken() != null) {
			return currentSelectedConnBean.getQcsLLMGatewayToken().getAccessToken();
		}
		return null;
	}

	/**
	 * A system property overrides the model chosen in preferences. buildTokenUsageParser also
	 * calls this method, so the override changes pricing as well as the model requested.
	 */
	private String getOpenAiModel() {
		if (System.getProperty("qlik.llmgateway.model") != null) {
			return System.getProperty("qlik.llmgateway.model");
		}
		return OpenAiPreferences.get().getAiModel();
	}

}
