/*
 * Base for streaming chat models. It holds shared option flags and a listener list, and offers
 * static helpers that subclasses use to merge request parameters. The helpers fit together:
 * commonParameters turns a possibly null default into a usable one. providerParameters extracts a
 * provider-specific subtype when one is present. applyCommonDefaults then fills a builder,
 * preferring explicit values over those defaults.
 */
package org.talend.studio.qlik.llmgateway;

import static dev.langchain4j.internal.Utils.copy;
import static dev.langchain4j.internal.Utils.getOrDefault;

import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.DefaultChatRequestParameters;
import dev.langchain4j.model.chat.request.ResponseFormat;

import java.util.List;

public abstract class AbstractQlikLikeStreamingChatModel implements StreamingChatModel {

	/**
	 * Option flags read by subclasses; each is false unless true was passed to the constructor.
	 */
	protected final boolean strictJsonSchema;
	protected final boolean strictTools;
	protected final boolean returnThinking;

	private final List<ChatModelListener> listeners;

	/**
	 * A null flag falls back to false, so callers may pass only the options they care about.
	 */
	protected AbstractQlikLikeStreamingChatModel(Boolean strictJsonSchema, Boolean strictTools, Boolean returnThinking,
			List<ChatModelListener> listeners) {
		this.strictJsonSchema = getOrDefault(strictJsonSchema, false);
		this.strictTools = getOrDefault(strictTools, false);
		this.returnThinking = getOrDefault(returnThinking, false);
		this.listeners = copy(listeners);
	}

	public List<ChatModelListener> listeners() {
		return listeners;
	}

	@Override
	public ModelProvider provider() {
		// Always reports ModelProvider.OPEN_AI, whatever endpoint a subclass actually calls.
		return ModelProvider.OPEN_AI;
	}

	/**
	 * Substitutes the empty parameter set for null, so callers can read its getters without null
	 * checks.
	 */
	protected static ChatRequestParameters commonParameters(ChatRequestParameters defaultRequestParameters) {
		return defaultRequestParameters == null ? DefaultChatRequestParameters.EMPTY : defaultRequestParameters;
	}

	/**
	 * Returns the parameters cast to type when they are an instance of it, else emptyValue; a null
	 * argument fails isInstance and so also yields emptyValue.
	 */
	protected static <P> P providerParameters(ChatRequestParameters defaultRequestParameters, Class<P> type, P emptyValue) {
		return type.isInstance(defaultRequestParameters) ? type.cast(defaultRequestParameters) : emptyValue;
	}

	/**
	 * Each non-null explicit argument wins, otherwise the common value is used: temperature 0.5
	 * with a common 0.9 gives 0.5, while null gives 0.9. Tool specifications and tool choice take
	 * no explicit argument and come only from commonParameters, which must be non-null, so pass it
	 * through commonParameters first.
	 */
	protected static <B extends DefaultChatRequestParameters.Builder<B>> B applyCommonDefaults(B builder,
			ChatRequestParameters commonParameters, String modelName, Double temperature, Double topP, Double frequencyPenalty,
			Double presencePenalty, Integer maxTokens, List<String> stop, ResponseFormat responseFormat) {
		return builder.modelName(getOrDefault(modelName, commonParameters.modelName()))
				.temperature(getOrDefault(temperature, commonParameters.temperature()))
				.topP(getOrDefault(topP, commonParameters.topP()))
				.frequencyPenalty(getOrDefault(frequencyPenalty, commonParameters.frequencyPenalty()))
				.presencePenalty(getOrDefault(presencePenalty, commonParameters.presencePenalty()))
				.maxOutputTokens(getOrDefault(maxTokens, commonParameters.maxOutputTokens()))
				.stopSequences(getOrDefault(stop, commonParameters.stopSequences()))
				.toolSpecifications(commonParameters.toolSpecifications()).toolChoice(commonParameters.toolChoice())
				.responseFormat(getOrDefault(responseFormat, commonParameters.responseFormat()));
	}
}
