/*
 * Each method asks the supplier for the current model and forwards the call to it unchanged.
 * Nothing is cached, so two calls in a row can reach different models when the supplier's answer
 * changes; the supplier is the only state.
 */
package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatRequestOptions;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Streaming model that forwards every call to the model the supplier gives at call time, so a
 * rebuilt model is used by everyone holding this one.
 */
public class DynamicStreamingChatModel implements StreamingChatModel {

	private final Supplier<StreamingChatModel> modelSupplier;

	public DynamicStreamingChatModel(Supplier<StreamingChatModel> modelSupplier) {
		this.modelSupplier = modelSupplier;
	}

	/**
	 * Called once per forwarded method; a supplier returning null makes that call fail with an
	 * IllegalStateException rather than a NullPointerException.
	 */
	private StreamingChatModel delegate() {
		StreamingChatModel model = modelSupplier.get();
		if (model == null) {
			throw new IllegalStateException("No streaming chat model is set up.");
		}
		return model;
	}

	@Override
	public void chat(ChatRequest request, ChatRequestOptions options, StreamingChatResponseHandler handler) {
		// chat is forwarded itself, so the delegate's own chat logic runs rather than this
		// interface's default around doChat.
		delegate().chat(request, options, handler);
	}

	@Override
	public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {
		delegate().doChat(chatRequest, handler);
	}

	@Override
	public ChatRequestParameters defaultRequestParameters() {
		return delegate().defaultRequestParameters();
	}

	/**
	 * Listeners, default parameters, provider and capabilities all come from the current delegate
	 * and change with it.
	 */
	@Override
	public List<ChatModelListener> listeners() {
		return delegate().listeners();
	}

	@Override
	public ModelProvider provider() {
		return delegate().provider();
	}

	@Override
	public Set<Capability> supportedCapabilities() {
		return delegate().supportedCapabilities();
	}
}
