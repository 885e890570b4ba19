/*
 * Logs each chat request issued for one agent, but only while ExtensionUtils.debugLog is on. The
 * listener is bound to a single agent definition at construction, and that definition's name
 * labels the log banner. Nothing is logged or serialized when debug logging is off.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.agentic;

import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.observability.api.event.AiServiceRequestIssuedEvent;
import dev.langchain4j.observability.api.listener.AiServiceRequestIssuedListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.util.CommonUtils;

public class StudioAiServiceRequestIssuedListener implements AiServiceRequestIssuedListener {

	private static final Logger log = Logger.getLogger(StudioAiServiceRequestIssuedListener.class);

	private IAgentDefinition agentDefinition;
	private AssistantRuntimeConfiguration runtimeConfig;

	public StudioAiServiceRequestIssuedListener(AssistantRuntimeConfiguration runtimeConfig, IAgentDefinition agentDefinition) {
		this.runtimeConfig = runtimeConfig;
		this.agentDefinition = agentDefinition;
	}

	@Override
	public void onEvent(AiServiceRequestIssuedEvent event) {
		if (ExtensionUtils.debugLog) {
			ChatRequest request = event.request();
			String reqStr = null;
			try {
				Map<String,Object> reqObj = new LinkedHashMap<>();
				// Only the message list is serialized, under the key messages, so other request
				// settings do not appear in the log.
				reqObj.put("messages", request.messages());
				reqStr = ExtensionUtils.styledObjMapper.writeValueAsString(reqObj);
			} catch (Throwable e) {
				log.error(CommonUtils.retrieveMessageFromException(e), e);
				reqStr = String.valueOf(request);
			}
			
			// The blank leading lines set the banner apart from earlier log output, and the
			// serialized JSON sits between code fences.
			log.info("""
					
					
					/* * * * * * * * * * * * * * * * * * */
					/*
					/* Request to Agent [%s]
					/*
					/* * * * * * * * * * * * * * * * * * */
					```
					%s
					```
					
					""".formatted(agentDefinition.getName(), reqStr));
		}
	}

}
