/*
 * Immutable record that bundles the dispatcher, runtime configuration, agent definition and agent
 * options; createInvocationCommonParameters stores it under "agent_attrs".
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AgentOptions;
import org.talend.studio.ai.assistant.extension.agent.reserved.StreamingEventListenerDispatcher;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;

public record AgentAttrs(StreamingEventListenerDispatcher dispatcher, AssistantRuntimeConfiguration runtimeConfig,
        IAgentDefinition agentDefinition, AgentOptions agentOptions) {

}
