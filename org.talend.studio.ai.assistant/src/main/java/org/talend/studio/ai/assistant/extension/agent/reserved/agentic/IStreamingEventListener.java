package org.talend.studio.ai.assistant.extension.agent.reserved.agentic;

/**
 * Callback for streamed responses: partial updates, then completion or an error.
 */
public interface IStreamingEventListener {
	
	/**
	 * Response updates in streaming.
	 * 
	 * @param message
	 */
	void onPartialResponse(Object message);
	
	/**
	 * Streaming response completed.
	 */
	void onComplete();
	
	/**
	 * Error occurred.
	 * @param error
	 */
	void onError(Throwable error);
}
