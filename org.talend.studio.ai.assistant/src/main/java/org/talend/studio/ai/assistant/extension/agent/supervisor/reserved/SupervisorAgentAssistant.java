/*
 * Drives a supervisor agent through two paths: handleQuestion runs synchronously and returns the
 * answer text, while handleChat runs the same kind of invocation inside a background Eclipse Job.
 * Each attempt, wrapped in executeWithRetry, resets the task status, refreshes the agentic scope,
 * and pushes the agent onto the task stack. It then stores "___UserFocus" in runtime data, calls
 * invoke, and turns fatal or blocked notices into task errors through reportFailureNotice. The
 * executor is cached lazily until clearAgents. A new chat, abort or reset cancels the tracked Job.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor.reserved;

import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.invocation.InvocationParameters;

import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AITaskExecutor;
import org.talend.studio.ai.assistant.extension.agent.reserved.AbsExtensionAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.AgentOptions;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.DefaultAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentInvocationException;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioMethodAgentInvoker;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.util.AssistantErrorCode;
import org.talend.studio.ai.assistant.llm.AgenticErrorHandler;
import org.talend.studio.ai.assistant.view.LLMGatewayLoginEventListener;

public class SupervisorAgentAssistant extends AbsExtensionAssistant {

    /**
     * Filled on first use in getSupervisorAgent and set back to null by clearAgents, so the next
     * call builds a fresh executor.
     */
    private AgentExecutor agentExecutor;
    
    /**
     * Holds only the most recent chat job; abortTask cancels it but leaves the reference in place.
     */
    private Job runningTask;

    public SupervisorAgentAssistant(String id, IAgentBuilder agentBuilder, AssistantGlobalConfiguration globalConfig, AbsAssistantTask assistantTask,
                                    Map<String, Object> additionalInjectableDatas) {
        super(id, agentBuilder, globalConfig, assistantTask, additionalInjectableDatas);
    }

    @Override
    public String handleQuestion(String question) throws Throwable {
    	clearMemory();
        final AbsAssistantTask assistantTask = getRuntimeConfig().getAssistantTask();
        AgentAttrs agentAttrs = getAgentAttributes();
        AgentOptions agentOptions = agentAttrs.agentOptions();
        // The original flag is saved so the finally block restores it after success or failure.
        // The options object is changed in place, so human-in-the-loop tools stay off for the
        // whole retried call.
        boolean oriEnableHumanInLoopTools = agentOptions.isEnableHumanInLoopTools();
        agentOptions.setEnableHumanInLoopTools(false);
        AITaskExecutor executor = new AITaskExecutor(isSilent());
        try {
            // Each retry repeats the whole of doHandleQuestion, including checkStatus, the stack
            // push and the invocation.
            return executor.executeWithRetry(() -> doHandleQuestion(assistantTask, question));
        } catch (Throwable e) {
            // On this path finishResponse runs only on failure; doHandleQuestion does not call it
            // when it succeeds.
            assistantTask.finishResponse();
            throw e;
        }
        finally {
        	agentOptions.setEnableHumanInLoopTools(oriEnableHumanInLoopTools);
        }
    }

    private String doHandleQuestion(AbsAssistantTask assistantTask, String question) throws Throwable {
        checkStatus(assistantTask);
        IExtensionSupervisorAgent agent = getSupervisorAgent();
        InvocationParameters invocationParameters = createInvocationParameters();
        IAgentDefinition agentDef = getAgentDefinition();
		// The push happens before the try so that the pop in finally always matches it.
		assistantTask.pushAgentToStack(assistantTask.buildAgenticInfo(agentDef.getId(), agentDef.getName(), false));
        try {
			getRuntimeConfig().updateData("___UserFocus", "");
	        Object result = agent.invoke(assistantTask.getMemoryId(), "", question, invocationParameters);
	        // A failure notice is reported to the task, but its text is still returned as the
	        // answer.
	        reportFailureNotice(assistantTask, result);
	        AssistantTaskSession assistantTaskSession = getRuntimeConfig().getAssistantTaskSession();
	        // Pending modifications are applied only when the session exists, is valid and has
	        // changes; they are then kept and the session is marked expired, in that order.
	        if (assistantTaskSession != null && assistantTaskSession.isValid() && assistantTaskSession.hasModification()) {
				assistantTaskSession.apply();
				assistantTaskSession.keep();
				assistantTaskSession.setExpired();
			}
	        // A null result comes back as the string "null".
	        return String.valueOf(result);
        }
        finally {
        	assistantTask.popAgentFromStack();
        }
    }

	/**
	 * Returns true only for a fatal or blocked notice. Fatal notices are checked in order: token
	 * expired, rate limited, model not found; any other fatal notice falls through to HTTP_ERROR.
	 * Blocked notices map to PROMPT_INJECTION.
	 */
	private boolean reportFailureNotice(final AbsAssistantTask assistantTask, Object result) {
        AssistantErrorCode errorCode = null;
        if (AgenticErrorHandler.isFatalNotice(result)) {
			errorCode = AgenticErrorHandler.isTokenExpiredNotice(result) ? AssistantErrorCode.TOKEN_EXPIRED : 
                AgenticErrorHandler.isRateLimitedNotice(result) ? AssistantErrorCode.TOO_MANY_REQUESTS : 
                AgenticErrorHandler.isModelNotFound(result) ? AssistantErrorCode.MODEL_NOT_FOUND : AssistantErrorCode.HTTP_ERROR;
        } else if (AgenticErrorHandler.isBlockedNotice(result)) {
        	errorCode = AssistantErrorCode.PROMPT_INJECTION;
        }
        if (errorCode == null) {
        	return false;
        }
		discardPendingClarification();
        // Outside silent mode, a token expiry also fires a login-failed event. Its message is
        // resolved from a temporary exception that carries only the error code, while onError
        // receives the notice text.
        if (errorCode == AssistantErrorCode.TOKEN_EXPIRED && !isSilent()) {
        	Throwable tmpError = new StudioAgentInvocationException(errorCode, "", new Exception());
        	LLMGatewayLoginEventListener.fireLoginFailedEvent(
				assistantTask.resolveUserErrorMessage(tmpError));
        }
        assistantTask.onError(new StudioAgentInvocationException(errorCode, String.valueOf(result), null));
        return true;
	}

	private void discardPendingClarification() {
		AssistantTaskSession assistantTaskSession = getRuntimeConfig().getAssistantTaskSession();
		// Without a session there are no shared clarification entries to clear.
		if (assistantTaskSession == null) {
			return;
		}
		assistantTaskSession.shareDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED, null);
		assistantTaskSession.shareDataInTools(Clarification.KEY_CLARIFICATIONS_GLOBAL_DESCRIPTION, null);
	}

    /**
     * Runs at the start of every attempt, so each retry starts from a cleared status.
     */
    private void checkStatus(AbsAssistantTask assistantTask) {
        assistantTask.clearStatus();
        assistantTask.setAnswerResponse(true);
        checkRuntimeConfiguration();
    }

	@Override
	public void checkRuntimeConfiguration() {
		super.checkRuntimeConfiguration();
		// Fetching the agent here creates the cached executor if needed, so the scope always comes
		// from the current executor for the task's memory id.
		IExtensionSupervisorAgent agent = getSupervisorAgent();
        getRuntimeConfig().setAgenticScope(agent.getAgenticScope(
			getRuntimeConfig().getAssistantTask().getMemoryId()));
	}


    @Override
    public void handleChat(String userFocus, String question) throws Throwable {
		// Cancels any earlier chat before scheduling a new one; the method returns without waiting
		// for the job.
		abortTask();
    	final AbsAssistantTask assistantTask = getRuntimeConfig().getAssistantTask();
        runningTask = Job.create("Studio assistant is working...", monitor -> {
			final AITaskExecutor executor = new AITaskExecutor(isSilent());
	        try {
	            executor.executeWithRetry(() -> {
					doHandleChat(assistantTask, userFocus, question);
					});
	        } catch (Throwable e) {
	            // Failures left after retrying are only processed here, never thrown back to the
	            // caller of handleChat.
	            ExceptionHandler.process(e);
	        }
		});
		runningTask.schedule();
    }

	private void doHandleChat(final AbsAssistantTask assistantTask, String userFocus, String question) throws Throwable {
		checkStatus(assistantTask);
        // Requires the executor's invoker to be a StudioMethodAgentInvoker; this step and
        // checkStatus sit outside the try, so only their exceptions reach executeWithRetry.
        AgentAttrs attrs = ((StudioMethodAgentInvoker)getAgentExecutor().agentInvoker()).getAgentAttrs();
        AgentOptions agentOptions = attrs.agentOptions();
		try {
			IExtensionSupervisorAgent agent = getSupervisorAgent();
			IAgentDefinition agentDef = getAgentDefinition();
			assistantTask.pushAgentToStack(assistantTask.buildAgenticInfo(agentDef.getId(), agentDef.getName(), false));
			InvocationParameters invocationParameters = createInvocationParameters();
			agentOptions.setReplyToAgentStack(getReplyToAgentStack());
	        // create a model for the agentic tree
	        getRuntimeConfig().getChatMemoryProvider().addAgenticTree(((DefaultAssistantTask)assistantTask).getAgenticTreeModel());
			// A null focus becomes an empty string for both the runtime data and the invocation.
			if (userFocus == null) {
				userFocus = "";
			}
			getRuntimeConfig().updateData("___UserFocus", userFocus);
			Object result = agent.invoke(assistantTask.getMemoryId(), userFocus, question, invocationParameters);
			// After a reported failure, review contents are shown and the method returns early;
			// the finally block still clears state.
			if (reportFailureNotice(assistantTask, result)) {
				showReviewContents(assistantTask);
				return;
			}
			onAssistantCompleteResponse(assistantTask);
		} catch (Throwable e) {
			// Errors from the invocation go to the task instead of propagating, so
			// executeWithRetry treats them as a finished attempt.
			assistantTask.onError(e);
		} finally {
			// Runs on every exit: it clears the reply stack, finishes the response and pops the
			// agent pushed above.
			agentOptions.setReplyToAgentStack(null);
			assistantTask.finishResponse();
			assistantTask.popAgentFromStack();
		}
	}

    private IExtensionSupervisorAgent getSupervisorAgent() {
        if (agentExecutor == null) {
            agentExecutor = getAgentExecutor();
        }
        return (IExtensionSupervisorAgent) agentExecutor.agent();
    }

	@Override
	protected void clearAgents() {
		super.clearAgents();
		// Dropping the cached executor makes the next getSupervisorAgent call fetch a new one.
		agentExecutor = null;
	}

	@Override
	public void abort() {
		super.abort();
		// Both abort and reset also cancel the background chat job.
		abortTask();
	}

	@Override
	public void reset() {
		super.reset();
		abortTask();
	}	

	private void abortTask() {
		if (runningTask != null) {
			runningTask.cancel();
		}
	}

}
