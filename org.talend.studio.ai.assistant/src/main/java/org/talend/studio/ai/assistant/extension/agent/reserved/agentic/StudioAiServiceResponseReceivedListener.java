/*
 * Logs each chat response received for one agent, but only while ExtensionUtils.debugLog is on. It
 * mirrors the request listener: the agent definition given at construction supplies the name in
 * the banner, and the response body is serialized to JSON through ExtensionUtils.styledObjMapper.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.agentic;

import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.observability.api.event.AiServiceResponseReceivedEvent;
import dev.langchain4j.observability.api.listener.AiServiceResponseReceivedListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.util.CommonUtils;

public class StudioAiServiceResponseReceivedListener implements AiServiceResponseReceivedListener {

	private static final Logger log = Logger.getLogger(StudioAiServiceResponseReceivedListener.class);

	private IAgentDefinition agentDefinition;
	private AssistantRuntimeConfiguration runtimeConfig;

	public StudioAiServiceResponseReceivedListener(AssistantRuntimeConfiguration runtimeConfig, IAgentDefinition agentDefinition) {
		this.runtimeConfig = runtimeConfig;
		this.agentDefinition = agentDefinition;
	}

	@Override
	public void onEvent(AiServiceResponseReceivedEvent event) {
		if (ExtensionUtils.debugLog) {
			ChatResponse response = event.response();
			String respStr = null;
			try {
				Map<String,Object> respMap = new LinkedHashMap<>();
				// Only the AI message is serialized, under the key message, so other response data
				// does not appear in the log.
				respMap.put("message", response.aiMessage());
				respStr = ExtensionUtils.styledObjMapper.writeValueAsString(respMap);
			} catch (Throwable e) {
				// If serialization fails, the error is logged and the response's own string form
				// is used, so the response is still shown.
				log.error(CommonUtils.retrieveMessageFromException(e), e);
				respStr = String.valueOf(response);
			}
			
			// The banner layout matches the request log, which makes a request and its response
			// easy to pair when reading the output.
			log.info("""
					
					
					/* * * * * * * * * * * * * * * * * * */
					/*
					/* Response from Agent [%s]
					/*
					/* * * * * * * * * * * * * * * * * * */
					```
					%s
					```
					
					""".formatted(agentDefinition.getName(), respStr));
		}
	}
}
