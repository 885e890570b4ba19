/*
 * Runs an AI agent over a streaming token stream and feeds its events into an assistant task,
 * either as a blocking question that returns the answer text or as a chat call that returns once
 * the stream starts. Both entry points register a task-status listener and then run doChat inside
 * an AITaskExecutor retry wrapper. doChat wires the stream callbacks, pushes the agent onto the
 * task's agent stack on the first attempt and starts the stream. A stream error that arrives
 * before any partial or intermediate output is absorbed by restarting doChat: once after a token
 * refresh, or for transient failures up to the retry policy's limit. Each restart first drops the
 * replayed user question from chat memory. Completion or a final error records token usage or
 * error memory, finishes the response and pops the agent from the stack.
 */
package org.talend.studio.ai.assistant.extension.agent.ai.reserved;

import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.service.TokenStream;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.Platform;
import org.talend.commons.exception.CommonExceptionHandler;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AITaskExecutor;
import org.talend.studio.ai.assistant.extension.agent.reserved.AbsExtensionAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.AgentOptions;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbortTaskError;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.DefaultAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.IAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentInvocationException;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioMethodAgentInvoker;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.util.AssistantErrorCode;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.llm.AgenticErrorInspector;
import org.talend.studio.ai.assistant.llm.AgenticErrorMemoryWriter;
import org.talend.studio.ai.assistant.llm.AgenticRetryPolicy;
import org.talend.studio.ai.assistant.llm.LlmGatewayTokenRefresher;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.pendo.AiPendoTracker;
import org.talend.studio.ai.assistant.util.CommonUtils;
import org.talend.studio.ai.assistant.view.LLMGatewayLoginEventListener;

public class AiAgentAssistant extends AbsExtensionAssistant {

    /**
     * Resolved lazily from the agent executor by getAiAgent and reset by clearAgents, so the next
     * call resolves it again.
     */
    private IExtensionAiAgent aiAgent;

    public AiAgentAssistant(String id, IAgentBuilder agentBuilder, AssistantGlobalConfiguration globalConfig,
            AbsAssistantTask assistantTask, Map<String, Object> additionalInjectableDatas) {
        super(id, agentBuilder, globalConfig, assistantTask, additionalInjectableDatas);
    }

    @Override
    public String handleQuestion(String question) throws Throwable {
        clearMemory();
        // A single-element array lets the anonymous listener store the answer, because locals
        // captured by inner classes must be effectively final.
        String[] answer = new String[1];
        AbsAssistantTask assistantTask = getRuntimeConfig().getAssistantTask();
        IAssistantTask.ITaskStatusListener listener = null;
        AgentAttrs agentAttrs = getAgentAttributes();
        AgentOptions agentOptions = agentAttrs.agentOptions();
        // Human-in-the-loop tools are switched off for the whole blocking call; the saved value is
        // restored in the finally block even when the call fails.
        boolean enableHumanInLoopTools = agentOptions.isEnableHumanInLoopTools();
        agentOptions.setEnableHumanInLoopTools(false);
        try {
            // A one-permit semaphore taken up front acts as a latch: the permit comes back only
            // when a listener callback or the catch below releases it, so tryAcquire blocks until
            // completion, error or abort.
            Semaphore lock = new Semaphore(1);
            lock.acquire();
            listener = new IAssistantTask.ITaskStatusListener() {
                @Override
                public void onCompleteResponse(ChatResponse chatResp) {
                    // Only the completion path records text; after an error or an abort answer[0]
                    // stays null, and that null is what handleQuestion returns.
                    answer[0] = chatResp.aiMessage().text();
                    lock.release();
                    assistantTask.removeTaskStatusListener(this);
                }

                @Override
                public void onError(Throwable err) {
                    lock.release();
                    assistantTask.removeTaskStatusListener(this);
                }

                @Override
                public void onAbort() {
                    lock.release();
                    assistantTask.removeTaskStatusListener(this);
                }
            };

            assistantTask.addTaskStatusListener(listener);

            AITaskExecutor executor = new AITaskExecutor(isSilent());
            try {
                executor.executeWithRetry(() -> {
                    doChat(null, question, assistantTask);
                });
            } catch (Throwable e) {
                // Not throw the exception for safetiness issue.
                ExceptionHandler.process(e);
                // When doChat failed synchronously, releasing here stops the wait below from
                // running to its timeout in case no listener event arrives.
                lock.release();
            }

            // Waits at most 10 minutes for a release; the permit is handed back right after a
            // successful acquire.
            if (!lock.tryAcquire(10L, TimeUnit.MINUTES)) {
                throw new IllegalStateException(
                        "Timed out waiting for the assistant answer (no completion/error/abort event arrived)");
            }
            lock.release();

            AssistantTaskSession assistantTaskSession = getRuntimeConfig().getAssistantTaskSession();
            // Pending model modifications are applied only when the session still exists, is valid
            // and holds changes; after that the session is kept and then marked expired.
            if (assistantTaskSession != null && assistantTaskSession.isValid() && assistantTaskSession.hasModification()) {
                assistantTaskSession.apply();
                assistantTaskSession.keep();
                assistantTaskSession.setExpired();
            }
        } finally {
            // Removal here covers exits where no callback ran, such as the timeout; listener is
            // still null if acquire was interrupted before it was built.
            assistantTask.removeTaskStatusListener(listener);
            agentOptions.setEnableHumanInLoopTools(enableHumanInLoopTools);
        }

        return answer[0];
    }

    @Override
    public void handleChat(String userFocus, String question) throws Throwable {
        // Returns as soon as the stream has been started; completion, error and abort are handled
        // later by the listener when the stream fires them.
        AbsAssistantTask assistantTask = getRuntimeConfig().getAssistantTask();
        IAssistantTask.ITaskStatusListener listener = null;

        listener = new IAssistantTask.ITaskStatusListener() {
            @Override
            public void onCompleteResponse(ChatResponse chatResp) {
                assistantTask.removeTaskStatusListener(this); // Detach the listener first
                AiAgentAssistant.this.onAssistantCompleteResponse(assistantTask); // Then process the response
            }

            @Override
            public void onError(Throwable err) {
                assistantTask.removeTaskStatusListener(this);
                // Error and abort both skip the completion handling and only show the review
                // contents.
                AiAgentAssistant.this.showReviewContents(assistantTask);
            }

            @Override
            public void onAbort() {
                assistantTask.removeTaskStatusListener(this);
                AiAgentAssistant.this.showReviewContents(assistantTask);
            }
        };

        assistantTask.addTaskStatusListener(listener);

        AITaskExecutor executor = new AITaskExecutor(isSilent());
        try {
            executor.executeWithRetry(() -> {
                doChat(userFocus, question, assistantTask);
            });
        } catch (Throwable e) {
            // Not throw the exception for safetiness issue.
            ExceptionHandler.process(e);
            // When doChat fails synchronously the listener is detached here, since no stream event
            // may arrive to remove it.
            assistantTask.removeTaskStatusListener(listener);
        }
    }

    @Override
    protected void clearAgents() {
        super.clearAgents();
        aiAgent = null;
    }

    private void doChat(String userFocus, String question, AbsAssistantTask assistantTask) throws Throwable {
        // A fresh attempt: token renewal allowed, no retries spent, not a restart.
        doChat(userFocus, question, assistantTask, true, 0, false);
    }

    private void doChat(String userFocus, String question, AbsAssistantTask assistantTask, boolean renewExpiredToken,
            int retriesSpent, boolean restarted) throws Throwable {
        // Restarts skip the status reset and the configuration check, so the task state set up by
        // the first attempt carries over.
        if (!restarted) {
            assistantTask.clearStatus();
            assistantTask.setAnswerAgent(true);
            assistantTask.setAnswerResponse(true);

            checkRuntimeConfiguration();
        }

        TokenStream ts = createChatTokenStream(userFocus, question, assistantTask);
        // Set to true once a partial or intermediate response has arrived, so the retry paths below
        // only restart when retrying is still transparent.
        AtomicBoolean streamAdvanced = new AtomicBoolean();
        ts.onPartialResponseWithContext((resp, respContext) -> {
            streamAdvanced.set(true);
            assistantTask.onPartialResponse(resp, respContext);
        });
        ts.onPartialThinkingWithContext(assistantTask::onPartialThinkingWithContext);
        ts.onPartialToolCallWithContext(assistantTask::onPartialToolCallWithContext);
        ts.beforeToolExecution(assistantTask::beforeToolExecution);
        ts.onCompleteResponse(resp -> {
            TokenUsageParser usageParser = getRuntimeConfig().getUsageParser();

            // Intermediate responses already added their usage in onIntermediateResponse, so only
            // a final message is counted here to avoid counting it twice.
            if (!CommonUtils.isIntermediateResponse(resp.aiMessage())) {
                usageParser.addTokenUsage(
                        new TokenUsageParser.TokenUsageData(usageParser.getModel(), resp.tokenUsage(), getAgentDefinition().getId()));
            }

            // Total usage is recomputed from all recorded entries and stored on the response model
            // before the task is told it completed.
            assistantTask.getRespModel().setTokenUsage(usageParser.calcTokenUsageData());

            assistantTask.onCompleteResponse(resp);
            assistantTask.finishResponse();

            onTaskFinished(assistantTask);
        });
        ts.onIntermediateResponse(resp -> {
            streamAdvanced.set(true);
            TokenUsageParser usageParser = getRuntimeConfig().getUsageParser();
            usageParser.addTokenUsage(
                    new TokenUsageParser.TokenUsageData(usageParser.getModel(), resp.tokenUsage(), getAgentDefinition().getId()));
        });
        ts.onError(err -> {
            // A null error is replaced so the inspectors, the logging and the task's onError
            // always receive an object.
            Throwable effectiveError = err;
            if (effectiveError == null) {
                effectiveError = new Exception("Received a null throwable.");
            }
            if (ExtensionUtils.debugLog) {
                Platform.getLog(getClass()).error("Streaming error: " + CommonUtils.retrieveMessageFromException(effectiveError),
                        effectiveError);
            }
            // Computed once; it decides whether a refresh-and-restart is tried, and later whether
            // the final error is rewrapped as token-expired and a login-failed event is fired.
            boolean expiredToken = LlmGatewayTokenRefresher.isExpiredToken(effectiveError);
            // An expired token is transparent to the caller while nothing reached the partial handlers
            // yet: refresh once and restart the stream.
            if (renewExpiredToken && expiredToken && !streamAdvanced.get()
                    && restartWithRenewedToken(userFocus, question, assistantTask, retriesSpent)) {
                return;
            }
            // A transient failure found by the retry inspector is likewise safe to absorb for the same
            // reason: back off and restart when nothing surfaced yet.
            if (!streamAdvanced.get()
                    && restartAfterTransientFailure(userFocus, question, assistantTask, effectiveError, renewExpiredToken, retriesSpent)) {
                return;
            }
            try {
                // The analytics tracker counts the request as aborted by an exception only when
                // the response had not finished and the error is not an abort.
                if (!assistantTask.isFinishedResponse() && shouldTrackAsyncErrorAsException(assistantTask, effectiveError)) {
                    AiPendoTracker.trackRequestAborted(assistantTask.getPendoChatId(), "exception");
                }
            } catch (Throwable taskErr) {
                // Not throw the exception for safetiness issue.
                ExceptionHandler.process(taskErr);
            }
            try {
                // The cast expects the executor's invoker to be a StudioMethodAgentInvoker; any
                // failure here is caught, so the error still reaches the task below.
                StudioMethodAgentInvoker invoker = (StudioMethodAgentInvoker) getAgentExecutor().agentInvoker();
                AgentAttrs agentAttrs = invoker.getAgentAttrs();
                AgentOptions agentOptions = agentAttrs.agentOptions();
                // Stores the inspected error in chat memory under this task's memory id and the
                // agent's id.
                AgenticErrorMemoryWriter.record(agentOptions.getChatMemoryProvider(), assistantTask.getMemoryId(),
                        agentAttrs.agentDefinition().getId(), AgenticErrorInspector.inspect(effectiveError));
            } catch (Throwable e) {
                // Not throw the exception for safetiness issue.
                ExceptionHandler.process(e);
            }
            Throwable throwable = expiredToken ? expiredSessionError(effectiveError) : effectiveError;
            assistantTask.onError(throwable);
            assistantTask.finishResponse();
            // The login-failed event fires only for an expired token and only when the assistant
            // is not silent.
            if (expiredToken && !isSilent()) {
                LLMGatewayLoginEventListener.fireLoginFailedEvent(assistantTask.resolveUserErrorMessage(throwable));
            }
            onTaskFinished(assistantTask);
        });

        // Only the first attempt pushes the agent and registers the agentic tree. Restarts return
        // before onTaskFinished, so the single pop on completion or final error matches the single
        // push.
        if (!restarted) {
            IAgentDefinition agentDefinition = getAgentDefinition();
            assistantTask.pushAgentToStack(assistantTask
                    .buildAgenticInfo(agentDefinition.getId(), agentDefinition.getName(), false));
            getRuntimeConfig().getChatMemoryProvider().addAgenticTree(((DefaultAssistantTask) assistantTask).getAgenticTreeModel());
        }
        // All callbacks are registered before start, since events can arrive as soon as the stream
        // begins.
        ts.start();
    }

    private void onTaskFinished(AbsAssistantTask assistantTask) {
        assistantTask.popAgentFromStack();
    }

    private boolean restartWithRenewedToken(String userFocus, String question, AbsAssistantTask assistantTask,
            int retriesSpent) {
        // When the refresh reports failure nothing is restarted and the error handler continues
        // with the original error.
        if (!getRuntimeConfig().refreshAccessTokenOnce(LlmGatewayTokenRefresher::refresh)) {
            return false;
        }
        // The streaming chat model is rebuilt after the refresh, so the restarted stream uses a
        // model built afterwards.
        getRuntimeConfig().refreshStreamingChatModel();
        dropPendingQuestionFromMemory(assistantTask);
        try {
            // Renewal is disabled on this restart, so a second expired-token error cannot trigger
            // another refresh; the retries already spent carry over.
            doChat(userFocus, question, assistantTask, false, retriesSpent, true);
            return true;
        } catch (Throwable restartFailure) {
            ExceptionHandler.process(restartFailure);
            return false;
        }
    }

    private boolean restartAfterTransientFailure(String userFocus, String question, AbsAssistantTask assistantTask,
            Throwable failure, boolean renewExpiredToken, int retriesSpent) {
        int maxRetries = AgenticRetryPolicy.maxRetries();
        // No retry happens when the policy allows none, the task was aborted, or the inspector
        // classifies the failure as not retriable.
        if (maxRetries <= 0 || assistantTask.isAborted() || !AgenticErrorInspector.inspect(failure).isRetriable()) {
            return false;
        }
        // Example: with maxRetries 3, the first failure in a chain gives attempt 1; the fourth
        // gives attempt 4, which is above 3, so the failure is logged and the error is surfaced.
        int attempt = retriesSpent + 1;
        if (attempt > maxRetries) {
            CommonExceptionHandler.error("AI agent '" + getAgentDefinition().getId() + "' still failing after " + maxRetries
                    + " retries, giving up. Cause: " + failure.getMessage());
            return false;
        }
        // A false result from the back-off sleep, or an abort that happened during it, cancels the
        // retry.
        if (!AgenticRetryPolicy.sleepBeforeRetry(attempt) || assistantTask.isAborted()) {
            return false;
        }
        dropPendingQuestionFromMemory(assistantTask);
        try {
            // renewExpiredToken passes through unchanged, so a transient retry made before any
            // token refresh still allows one refresh later.
            doChat(userFocus, question, assistantTask, renewExpiredToken, attempt, true);
            return true;
        } catch (Throwable restartFailure) {
            ExceptionHandler.process(restartFailure);
            return false;
        }
    }

    // Each doChat re-persists the (unanswered) question; drop our copy before replaying so the memory
    // does not hold two consecutive duplicate questions.
    private void dropPendingQuestionFromMemory(AbsAssistantTask assistantTask) {
        try {
            StudioMethodAgentInvoker invoker = (StudioMethodAgentInvoker) getAgentExecutor().agentInvoker();
            StudioChatMemoryProvider provider = invoker.getAgentAttrs().agentOptions().getChatMemoryProvider();
            if (provider == null) {
                return;
            }
            // The last message is removed only if it is a user message; when the last message is
            // of another kind, memory is left as it is.
            provider.removeLastMessageIf(assistantTask.getMemoryId(), UserMessage.class::isInstance);
        } catch (Throwable throwable) {
            // Not throw the exception for safetiness issue.
            ExceptionHandler.process(throwable);
        }
    }

    /**
     * Rewraps the failure as TOKEN_EXPIRED and keeps its message; the cause is attached only when
     * it is an Exception, so an Error is not chained.
     */
    private Throwable expiredSessionError(Throwable failure) {
        return new StudioAgentInvocationException(AssistantErrorCode.TOKEN_EXPIRED, failure.getMessage(),
                failure instanceof Exception exception ? exception : null);
    }

    protected TokenStream createChatTokenStream(String userFocus, String question, IAssistantTask assistantTask) {
        IExtensionAiAgent agent = getAiAgent();
        // Agent-scope shared data is serialized to JSON for the call. If serialization fails its
        // toString is used instead, and when no data is stored the empty string is passed.
        Object sharedObj = getRuntimeConfig().getData("___SharedDataInAgentic", "SCOPE_AGENT");
        String sharedData = "";
        if (sharedObj != null) {
            try {
                sharedData = ExtensionUtils.objMapper.writeValueAsString(sharedObj);
            } catch (Throwable e) {
                ExceptionHandler.process(e);
                sharedData = sharedObj.toString(); // Fall back
            }
        }
        InvocationParameters invocationParameters = createInvocationParameters();
        // A null focus becomes the empty string both in the runtime data and in the agent call.
        if (userFocus == null) {
            userFocus = "";
        }
        getRuntimeConfig().updateData("___UserFocus", userFocus);
        // The returned stream is not started yet; doChat attaches the callbacks and then calls
        // start.
        TokenStream ts = agent.execute(assistantTask.getMemoryId(), getRuntimeConfig().getAdditionalRequirements(), sharedData,
                userFocus, question, invocationParameters);
        return ts;
    }

    private IExtensionAiAgent getAiAgent() {
        if (aiAgent == null) {
            AgentExecutor agentExecutor = getAgentExecutor();
            // The executor's agent is cast to IExtensionAiAgent and cached until clearAgents
            // resets it.
            aiAgent = (IExtensionAiAgent) agentExecutor.agent();
        }

        return aiAgent;
    }

    private boolean shouldTrackAsyncErrorAsException(AbsAssistantTask assistantTask, Throwable err) {
        if (assistantTask == null || assistantTask.isAborted()) {
            return false;
        }
        if (err instanceof AbortTaskError) {
            return false;
        }
        // An error that is an AbortTaskError, or whose direct cause is one, is not tracked; an
        // abort nested deeper still counts, and a null error also counts as an exception.
        return err == null || !(err.getCause() instanceof AbortTaskError);
    }

}
