/*
 * Fans each streaming event out to every registered listener in registration order, so one
 * streaming source can feed several consumers. Registering the same listener twice delivers each
 * event to it twice, and unregister removes only one entry. A listener that throws stops delivery
 * to those after it. The list is not synchronized.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved;

import java.util.LinkedList;
import java.util.List;

import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.IStreamingEventListener;

public class StreamingEventListenerDispatcher implements IStreamingEventListener {

	private List<IStreamingEventListener> listeners = new LinkedList<>();

	public void register(IStreamingEventListener listener) {
		listeners.add(listener);
	}
	
	public void unregister(IStreamingEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onPartialResponse(Object response) {
		for (IStreamingEventListener listener : listeners) {
			listener.onPartialResponse(response);
		}
	}

	@Override
	public void onComplete() {
		for (IStreamingEventListener listener : listeners) {
			listener.onComplete();
		}
	}

	@Override
	public void onError(Throwable error) {
		for (IStreamingEventListener listener : listeners) {
			listener.onError(error);
		}
	}

}
