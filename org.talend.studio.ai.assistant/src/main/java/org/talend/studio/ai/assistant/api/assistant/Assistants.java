/*
 * Lazily created singleton that builds an assistant for a named agent and keeps a list of
 * registered assistants to reset together. createAssistant validates both ids, looks up the agent
 * builder in the global configuration from AiAssistantService, picks the assistant class by the
 * builder's concrete type, and links the new assistant back into its task. Creating an assistant
 * does not register it. Callers add and remove assistants with registerAssistant and
 * unregisterAssistant, and resetAssistants calls reset on each registered one.
 */
package org.talend.studio.ai.assistant.api.assistant;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.ai.reserved.AiAgentAssistant;
import org.talend.studio.ai.assistant.extension.agent.ai.reserved.AiAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.manual.reserved.ManualAgentAssistant;
import org.talend.studio.ai.assistant.extension.agent.manual.reserved.ManualAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.supervisor.reserved.SupervisorAgentAssistant;
import org.talend.studio.ai.assistant.extension.agent.supervisor.reserved.SupervisorAgentBuilder;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.service.AiAssistantService;

public class Assistants {

    private static Assistants inst = null;

    /**
     * A list, so duplicates are kept: an assistant registered twice is reset twice, and one
     * unregister call removes only its first occurrence.
     */
    private final List<IAssistant> registeredAssistants = new LinkedList<>();

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static Assistants get() {
        if (inst == null) {
            inst = new Assistants();
        }
        return inst;
    }

    private Assistants() {
    }

    public IAssistant createAssistant(String assistantId, String agentId, AbsAssistantTask assistantTask,
            Map<String, Object> additionalInjectableDatas) throws Throwable {

        if (StringUtils.isBlank(assistantId)) {
            throw new IllegalArgumentException("assistantId is blank");
        }

        if (StringUtils.isBlank(agentId)) {
            throw new IllegalArgumentException("agentId is blank");
        }

        AssistantGlobalConfiguration globalConfig = AiAssistantService.get().getGlobalConfig();

        // An unknown agentId gives a null builder, which is reported as IllegalStateException
        // below rather than failing later inside a constructor.
        IAgentBuilder agentBuilder = globalConfig.getLoaders().getAgentBuilder(agentId);
        if (agentBuilder == null) {
            throw new IllegalStateException("Agent %s is not found".formatted(agentId));
        }

        IAssistant assistant = null;

        // The checks run in this order, so a builder that matches more than one type gets the
        // first matching assistant class.
        if (agentBuilder instanceof SupervisorAgentBuilder) {
            assistant = new SupervisorAgentAssistant(assistantId, agentBuilder, globalConfig, assistantTask,
                    additionalInjectableDatas);
        } else if (agentBuilder instanceof AiAgentBuilder) {
            assistant = new AiAgentAssistant(assistantId, agentBuilder, globalConfig, assistantTask, additionalInjectableDatas);
        } else if (agentBuilder instanceof ManualAgentBuilder) {
            assistant = new ManualAgentAssistant(assistantId, agentBuilder, globalConfig, assistantTask, additionalInjectableDatas);
        } else {
            throw new IllegalStateException("Unknown agent : %s".formatted(agentId));
        }

        // The task and its assistant point at each other after this call. assistantTask is
        // dereferenced here, so it must not be null.
        assistantTask.setAssistant(assistant);

        return assistant;
    }

    public void registerAssistant(IAssistant assistant) {
        registeredAssistants.add(assistant);
    }

    public void unregisterAssistant(IAssistant assistant) {
        registeredAssistants.remove(assistant);
    }

    public void resetAssistants() {
        // Each failure is processed and the loop goes on, so one failing reset does not stop the
        // remaining assistants from being reset.
        registeredAssistants.forEach(assistant -> {
            try {
                assistant.reset();
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        });
    }
}
