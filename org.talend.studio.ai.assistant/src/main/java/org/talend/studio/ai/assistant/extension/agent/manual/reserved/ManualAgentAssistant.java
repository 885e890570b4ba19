/*
 * Runs a manual agent as an assistant through a single entry point, handleQuestion with a
 * parameter map. The other question, chat and reply-stack methods throw
 * UnsupportedOperationException. A call checks the runtime configuration first, then runs
 * doHandleQuestion inside an AITaskExecutor retry loop that honours the silent flag. Each attempt
 * invokes the agent through the runtime's task session and commits any modifications the agent
 * left there.
 */
package org.talend.studio.ai.assistant.extension.agent.manual.reserved;

import java.util.Map;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.api.assistant.IManualAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.AITaskExecutor;
import org.talend.studio.ai.assistant.extension.agent.reserved.AbsExtensionAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;

public class ManualAgentAssistant extends AbsExtensionAssistant implements IManualAssistant {

    public ManualAgentAssistant(String id, IAgentBuilder agentBuilder, AssistantGlobalConfiguration globalConfig,
	    AbsAssistantTask assistantTask, Map<String, Object> additionalInjectableDatas) {
	super(id, agentBuilder, globalConfig, assistantTask, additionalInjectableDatas);
    }

    @Override
    public String handleQuestion(String question) throws Throwable {
	throw new UnsupportedOperationException();
    }

    @Override
    public void handleChat(String userFocus, String question) throws Throwable {
	throw new UnsupportedOperationException();
    }

    @Override
    public String handleQuestion(Map<String, Object> params) throws Throwable {
	checkRuntimeConfiguration();
	AITaskExecutor executor = new AITaskExecutor(isSilent());
	try {
	    return executor.executeWithRetry(() -> doHandleQuestion(params));
	} catch (Throwable e) {
	    ExceptionHandler.process(e);
	    throw e;
	}
    }

    private String doHandleQuestion(Map<String, Object> params) throws Throwable {
	// The user focus entry is reset to an empty string at the start of each attempt, because the
	// retry loop may run this method more than once.
	getRuntimeConfig().updateData("___UserFocus", "");
	Object result = getRuntimeConfig().getAssistantTaskSession().invokeAgent(getAgentDefinition().getId(), params,
		true, false, false);
	// The session is read again after the agent has run, and may be null.
	AssistantTaskSession assistantTaskSession = getRuntimeConfig().getAssistantTaskSession();
	// Only a valid session with pending modifications is committed, in the order apply, keep, then
	// setExpired, so the same session cannot be applied twice.
	if (assistantTaskSession != null && assistantTaskSession.isValid()
		&& assistantTaskSession.hasModification()) {
	    assistantTaskSession.apply();
	    assistantTaskSession.keep();
	    assistantTaskSession.setExpired();
	}
	// String.valueOf turns a null agent result into the text "null" rather than returning null.
	return String.valueOf(result);
    }

    @Override
    public String getReplyToAgentStack() {
	throw new UnsupportedOperationException();
    }

    @Override
    public void setReplyToAgentStack(String replyToAgentStack) {
	throw new UnsupportedOperationException();
    }

}
