/*
 * Callbacks a streaming caller invokes for partial responses, on completion and on error.
 */
package org.talend.studio.qlik.llmgateway;

public interface IQlikLlmGatewayStreamingEventListener {
	
	void onPartialResponse(Object obj);
	
	void onComplete();
	
	void onError(Throwable error);
}
