/*
 * Collects streamed chat-model callbacks into a ResponseModel and hands the result to subclass
 * hooks for display and error handling. Tokens are appended through curRespModel, which starts a
 * fresh model after a tool call. onCompleteResponse and onError pass the current model to
 * handleCompleteResponse or handlerError and then replace it. A volatile abort flag, set by abort,
 * makes the streaming callbacks cancel their stream handles and makes checkAborted throw
 * AbortTaskError so the calling thread unwinds. A stack of agent-info maps tracks nested agents
 * and copies the head's agentId and name into the assistant's runtime configuration. Status
 * listeners are told about completion, errors and abort.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol;

import dev.langchain4j.exception.ToolExecutionException;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialThinkingContext;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.PartialToolCallContext;
import dev.langchain4j.model.output.TokenUsage;
import dev.langchain4j.service.tool.BeforeToolExecution;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentInvocationException;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.AssistantErrorCode;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.llm.AgenticErrorInspector;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.util.CommonUtils;

public abstract class AbsAssistantTask implements IAssistantTask {

    private static final Logger log = Logger.getLogger(AbsAssistantTask.class);

    /**
     * Message keys like this one are resolved through Messages.getString into the localised text
     * returned by resolveUserErrorMessage.
     */
    private static final String NETWORK_ISSUE_MSG_KEY = "AbsAssistantTask.networkIssue"; //$NON-NLS-1$

    private static final String PROMPT_INJECTION_MSG_KEY = "AbsAssistantTask.promptInjection"; //$NON-NLS-1$

    private static final String TOKEN_EXPIRED_MSG_KEY = "AbsAssistantTask.tokenExpired"; //$NON-NLS-1$
    
    private static final String FORBIDDEN_MSG_KEY = "AbsAssistantTask.forbidden"; //$NON-NLS-1$

    private static final String TOO_MANY_REQUESTS_MSG_KEY = "AbsAssistantTask.tooManyRequests"; //$NON-NLS-1$

    public static final String MODEL_NOT_FOUND_KEY = "AbsAssistantTask.modelNotFound"; //$NON-NLS-1$

    /**
     * Not set by the constructor. updateRuntimeCurrentAgentInfo skips its work while this is null,
     * but abort reads its runtime configuration to store partial text, so it must be set by then.
     */
    private IAssistant assistant;

    /** context id used to identify the memory */
    private String assistantId;

    /**
     * Volatile because abort sets it while streaming callbacks and registered worker threads read
     * it through isAborted and checkAborted on other threads.
     */
    private volatile boolean isAborted = false;

    /** Response model that will be used for conversation response */
    private ResponseModel respModel;

    /**
     *  set true when tool call done<br> workaround to solve the issue that the following reasoning/llm response is a partial response<br>
     *  which is shown after tool call message on studio. This cause message order issue on agent chat panel.
     *  
     *  */
    private boolean toolCallDone = false;

    /**
     * A set, so a listener added twice is notified once. Each notification iterates a copy, so a
     * listener may remove itself during its own callback.
     */
    private Set<ITaskStatusListener> statusListeners = new HashSet<>();

    /** the task is finished or not */
    private Boolean isFinishedResponse;

    private boolean isAnswerResponse = false;

    /** <p>
     * <code>true</code> indicates this is a processing response is triggered by the answer agent<br>
     * <code>false</code> otherwise
     * <p>
     * */
    private boolean isAnswerAgent = false;

    /**
     * The innermost agent is at the head. Pushing and popping through pushAgentToStack and
     * popAgentFromStack keeps the runtime configuration's current agent in step with the head.
     */
    private final Deque<Map<String, Object>> agentStack = new ArrayDeque<>();
    
    /**
     * Returned as is by getWorkerThreads, so callers register threads by adding to it. abort
     * interrupts every thread listed here.
     */
    private List<Thread> workingThreads = new LinkedList<Thread>();
    
    /** optional Pendo chat id override */
    private String pendoChatId;

    private TokenUsageParser usageParser;

    /**
     * The model given here is the first one filled. clearStatus and later phases replace it
     * through createResponseModel.
     */
    protected AbsAssistantTask(String assistantId, ResponseModel respModel) {
        super();
        this.assistantId = assistantId;
        this.respModel = respModel;
    }

    public boolean isAnswerAgent() {
        return isAnswerAgent;
    }

    public void setAnswerAgent(boolean answerAgent) {
        isAnswerAgent = answerAgent;
    }

    public IAssistant getAssistant() {
        return assistant;
    }

    public void setAssistant(IAssistant assistant) {
        this.assistant = assistant;
    }

    public boolean isAnswerResponse() {
        return isAnswerResponse;
    }

    public void setAnswerResponse(boolean answerResponse) {
        isAnswerResponse = answerResponse;
    }

    public void setFinishResponse(Boolean finishResponse) {
        this.isFinishedResponse = finishResponse;
    }

    /**
     * Factory used each time the current model is replaced: in clearStatus, after a tool call,
     * after completion, after an error, and for the abort message. Subclasses can override it to
     * supply a subtype.
     */
    public ResponseModel createResponseModel() {
        return new ResponseModel();
    }

    public String getAssistantId() {
        return this.assistantId;
    }

    /** @return pendo chat id override if set, otherwise the assistant id */
    public String getPendoChatId() {
        return this.pendoChatId != null ? this.pendoChatId : this.assistantId;
    }

    public void setPendoChatId(String pendoChatId) {
        this.pendoChatId = pendoChatId;
    }

    /**
     * Chat memory is keyed by the assistant id, so tasks sharing an assistant id share memory.
     */
    @Override
    public String getMemoryId() {
        return assistantId;
    }

    public TokenUsageParser getUsageParser() {
        return usageParser;
    }

    public void setUsageParser(TokenUsageParser usageParser) {
        this.usageParser = usageParser;
    }

    @Override
    public ResponseModel getRespModel() {
        return this.respModel;
    }

    @Override
    public void clearStatus() {
        // Resets per-run state for a new exchange. Setting the finished flag to false makes
        // isWorking report true and lets abort act until finishResponse is called.
        isAnswerResponse = false;
        isAnswerAgent = false;
        isAborted = false;

        isFinishedResponse = false;
        respModel = createResponseModel();

        toolCallDone = false;
    }

    /** returns the current response model, starting a new one first if a tool call has just been done */
    public ResponseModel curRespModel() {
        // The flag is consumed here, so only the first token after a tool call starts a new model.
        // Later tokens keep appending to that model.
        if (toolCallDone) {
            toolCallDone = false;
            respModel = createResponseModel();
        }
        return this.respModel;
    }

    public void setRespModel(ResponseModel respModel) {
        this.respModel = respModel;
    }

    public void setToolCallDone(boolean done) {
        toolCallDone = done;
    }

    @Override
    public void onPartialResponse(PartialResponse resp, PartialResponseContext context) {
        // When aborted, the stream is cancelled instead of throwing, so the model stops sending
        // tokens. Otherwise the text goes to the string overload.
        if (isAborted()) {
            context.streamingHandle().cancel();
            return;
        }
        onPartialResponse(resp.text());
    }

    @Override
    public void onPartialResponse(String token) {
        // checkAborted throws AbortTaskError rather than returning true, so an aborted task
        // propagates that error out of this callback.
        if (checkAborted()) {
            return;
        }
        curRespModel().getMessage().append(token);
        // Reads the field after curRespModel may have replaced it, so the hook sees the same model
        // the token was appended to.
        handlePartialResponse(this.respModel);
    }

    @Override
    public void onPartialToolCallWithContext(PartialToolCall toolCall, PartialToolCallContext toolCallCtx) {
        // Partial tool-call and thinking chunks are otherwise ignored. They only let an abort stop
        // the stream early.
        if (isAborted()) {
            toolCallCtx.streamingHandle().cancel();
        }
    }

    @Override
    public void onPartialThinkingWithContext(PartialThinking thinking, PartialThinkingContext thinkingContext) {
        if (isAborted()) {
            thinkingContext.streamingHandle().cancel();
        }
    }

    @Override
    public void beforeToolExecution(BeforeToolExecution toolExec) {
        // Throws AbortTaskError once aborted, so no further tool runs.
        checkAborted();
    }

    @Override
    public void finishResponse() {
        // After this, isWorking is false and abort returns without doing anything.
        this.isFinishedResponse = true;
    }

    @Override
    public void onCompleteResponse(ChatResponse chatResp) {
        // The finally block ensures listeners hear about completion even if the subclass handler
        // throws.
        try {
            this.respModel.setMessageDone(true);//force message done to refresh UI
            // With debug logging on, missing metadata or usage is logged as "null".
            if (ExtensionUtils.debugLog) {
                ChatResponseMetadata metadata = chatResp.metadata();
                String tokenUsage = null;
                if (metadata != null) {
                    TokenUsage tu = metadata.tokenUsage();
                    if (tu != null) {
                        tokenUsage = tu.toString();
                    }
                }

                log.info("\nToken usage: " + tokenUsage); //$NON-NLS-1$
            }

            // The subclass receives the completed model before it is replaced below.
            handleCompleteResponse(chatResp, this.respModel);

            this.respModel = createResponseModel(); // rebuild a new response model after handling the current one
        } finally {
            // Notify action listeners
            new ArrayList<>(this.statusListeners).forEach(action -> action.onCompleteResponse(chatResp));
        }
    }

    /**
     * A map without "id" is copied and given id name_millis. For example, name Planner at 1234 ms
     * gives Planner_1234, and a missing name gives [Not available]_1234. Copying leaves the
     * caller's map, which may be unmodifiable, untouched.
     */
    public void pushAgentToStack(Map<String, Object> agentInfo) {
        String agentName = agentInfo.getOrDefault("name", "[Not available]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        if (!agentInfo.containsKey("id")) {
            agentInfo = new HashMap<>(agentInfo);
            agentInfo.put("id", agentName + "_" + System.currentTimeMillis()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        this.agentStack.push(agentInfo);
        updateRuntimeCurrentAgentInfo(agentInfo);
    }

    /**
     * Writes the map's "agentId" (not its "id") and "name" under ___CurrentAgentId and
     * ___CurrentAgentName. A missing key writes "[Not available]". A null or empty map writes null
     * for both, which clears the current agent.
     */
    private void updateRuntimeCurrentAgentInfo(Map<String, Object> agentInfo) {
        if (this.assistant != null) {
            AssistantRuntimeConfiguration runtimeConfig = (AssistantRuntimeConfiguration) this.assistant.getRuntimeConfig();
            String agentId = null;
            String agentName = null;
            if (agentInfo != null && !agentInfo.isEmpty()) {
                agentId = agentInfo.getOrDefault("agentId", "[Not available]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
                agentName = agentInfo.getOrDefault("name", "[Not available]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            }
            runtimeConfig.updateData("___CurrentAgentId", agentId); //$NON-NLS-1$
            runtimeConfig.updateData("___CurrentAgentName", agentName); //$NON-NLS-1$
        }
    }

    /**
     * Map.of throws on null values, so agentId and name must be non-null. The result is
     * unmodifiable and already has an id, so pushAgentToStack stores it without copying.
     */
    public Map<String, Object> buildAgenticInfo(String agentId, String name, boolean isManuallyInvoked) {
        return Map.of("id", name + "_" + System.currentTimeMillis(), //$NON-NLS-1$ //$NON-NLS-2$
                "agentId", agentId, //$NON-NLS-1$
                "name", name, //$NON-NLS-1$
                "isManuallyInvoked", isManuallyInvoked);//$NON-NLS-1$
    }

    /**
     * Returns null on an empty stack. After a pop, the runtime configuration points to the new
     * head, or is cleared if none remains.
     */
    public Map<String, Object> popAgentFromStack() {
        if (this.agentStack.isEmpty()) {
            return null;
        }
        Map<String, Object> pop = this.agentStack.pop();
        updateRuntimeCurrentAgentInfo(this.agentStack.isEmpty() ? null : this.agentStack.peek());
        return pop;
    }

    public Map<String, Object> curAgentInStack() {
        if (this.agentStack.isEmpty()) {
            return null;
        }
        return this.agentStack.peek();
    }

    /**
     * The live deque. Changes made through it do not update the runtime configuration.
     */
    public Deque<Map<String, Object>> getAgentStack() {
        return this.agentStack;
    }

    @Override
    public boolean isFinishedResponse() {
        // A null flag counts as finished. The constructor leaves it null, so a new task reports
        // finished and not working until clearStatus sets it to false.
        if (isFinishedResponse == null || isFinishedResponse) {
            return true;
        }
        return false;
    }

    public boolean isWorking() {
        // The exact negation of isFinishedResponse.
        if (isFinishedResponse == null || isFinishedResponse) {
            return false;
        }
        return true;
    }

    /**
     * Receives the completed model just before onCompleteResponse replaces it. The subclass owns
     * displaying it.
     */
    protected abstract void handleCompleteResponse(ChatResponse chatResp, ResponseModel respModel);

    @Override
    public void onError(Throwable err) {
        if (isAborted()) {
            return;//no need to handle error if aborted, the abortion is already shown in #abort
        }
        try {
            this.respModel.setMessageDone(true);//force message done to refresh UI
            log.error("[AbsAssistantTask.onError] Error occurred: " + (err != null ? err.getClass().getName() + " - " + err.getMessage() : "null error"), err); //$NON-NLS-1$ //$NON-NLS-2$
            // A tool failure, whether direct or wrapped one level deep, is left to the tool call
            // model. The response model goes to handlerError without an error flag or message and
            // is not replaced.
            if (err instanceof ToolExecutionException || err.getCause() instanceof ToolExecutionException) {
                // handled in tool call model handling
                handlerError(respModel);
                return;
            }

            respModel.setHasError(true);

            // The localised message is stored on the model before handlerError, so the UI shows
            // the mapped text instead of the raw exception.
            String errMessage = resolveUserErrorMessage(err);

            respModel.setErrorMsg(errMessage);

            // UI error handling
            handlerError(this.respModel);

            // reset the response model
            this.respModel = createResponseModel();
        } finally {
            // Notify action listeners
            new ArrayList<>(this.statusListeners).forEach(action -> action.onError(err));
        }
    }

    /** UI error handling for the given response model */
    protected abstract void handlerError(ResponseModel respModel);

    /**
     * Map a chat-flow exception to a short, localised, user-facing message.
     */
    public String resolveUserErrorMessage(Throwable err) {
        // Checks run in priority order and the first match wins: abort, studio error code,
        // inspected LLM error kind, network failure, raw message. Only a direct cause of
        // AbortTaskError is recognised.
        if (err != null && err.getCause() instanceof AbortTaskError) {
            // strip error caused by abortion, in order to make the error msg to be < User aborted > instead of the tool execution exception
            return "< User aborted >"; //$NON-NLS-1$
        }
        // A studio error whose code is null or unmapped falls through to the generic checks below.
        if (err instanceof StudioAgentInvocationException) {
            StudioAgentInvocationException studioError = (StudioAgentInvocationException) err;
            String message = messageForErrorCode(studioError);
            if (message != null) {
                return message;
            }
        }
        // then check known LLM errors
        AgenticErrorInspector.AgenticErrorInfo errorInfo = null;

        if (err != null) {
            errorInfo = AgenticErrorInspector.inspect(err);
        }

        // Inspected kinds other than these three fall through to the network check.
        if (errorInfo != null) {
            if (errorInfo.kind() == AgenticErrorInspector.Kind.RATE_LIMITED) {
                return Messages.getString(TOO_MANY_REQUESTS_MSG_KEY);
            }
            if (errorInfo.kind() == AgenticErrorInspector.Kind.PROMPT_INJECTION) {
                return Messages.getString(PROMPT_INJECTION_MSG_KEY);
            }
            if (errorInfo.kind() == AgenticErrorInspector.Kind.MODEL_NOT_FOUND) {
                return Messages.getString(MODEL_NOT_FOUND_KEY);
            }
        }
        // For example, a RuntimeException wrapping a ConnectException gives the network message.
        // An unmatched error returns its own message with internal markers stripped, and a null
        // error gives null.
        if (isNetworkIssue(err)) {
            return Messages.getString(NETWORK_ISSUE_MSG_KEY);
        }
        // fallback to the original error message
        return (err != null) ? CommonUtils.stripInternalMarkers(err.getMessage()) : null;
    }

    /**
     * Returns null for a null or unmapped code. TOO_MANY_REQUESTS here and RATE_LIMITED from the
     * inspector share the same text.
     */
    private String messageForErrorCode(StudioAgentInvocationException studioError) {
        AssistantErrorCode errorCode = studioError.getErrorCode();
        if (errorCode == null) {
            return null;
        }
        switch (errorCode) {
        case PROMPT_INJECTION:
            return Messages.getString(PROMPT_INJECTION_MSG_KEY);
        case FORBIDDEN:
            return Messages.getString(FORBIDDEN_MSG_KEY);
        case TOKEN_EXPIRED:
            return Messages.getString(TOKEN_EXPIRED_MSG_KEY);
        case TOO_MANY_REQUESTS:
            return Messages.getString(TOO_MANY_REQUESTS_MSG_KEY);
        case MODEL_NOT_FOUND:
            return Messages.getString(MODEL_NOT_FOUND_KEY);
        default:
            return null;
        }
    }

    /**
     * Walks the whole cause chain and matches either by exception type or by a lowercased message
     * fragment. For example, IOException("Connection Reset by peer") lowercases to "connection
     * reset by peer" and matches.
     */
    private boolean isNetworkIssue(Throwable err) {
        Throwable current = err;
        while (current != null) {
            if (current instanceof SocketException || current instanceof ConnectException
                    || current instanceof UnknownHostException || current instanceof HttpTimeoutException
                    || current instanceof TimeoutException) {
                return true;
            }
            String msg = current.getMessage();
            if (msg != null) {
                String normalized = msg.toLowerCase();
                if (normalized.contains("connection reset") || normalized.contains("connection timed out") //$NON-NLS-1$ //$NON-NLS-2$
                        || normalized.contains("read timed out") || normalized.contains("network is unreachable")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    @Override
    public void abort() {
        // Does nothing when the task is finished (a null flag included) or already aborted, so
        // repeated abort calls show the abort message once.
        if (isFinishedResponse()) {
            return;
        }
        if (isAborted) {
            return;
        }
        try {
            // The flag is set first, so streaming callbacks and checkAborted react while the rest
            // of abort runs.
            isAborted = true;

            respModel.setHasError(true);

            // store incomplete version of response message for further reference. ex. not abort at the beginning.
            String message = respModel.getMessage().toString();

            // Non-blank partial text is saved to chat memory as an AI message, so later turns can
            // refer to what was already streamed.
            if (StringUtils.isNotBlank(message)) {
                StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration)getAssistant().getRuntimeConfig()).getChatMemoryProvider();
                if (chatMemoryProvider != null) {
                    chatMemoryProvider.addAiMessage(message);
                }
            }

            // force the UI error handling to abort gracefully
            ResponseModel errRespModel = createResponseModel();
            // A separate model carries the abort message, so the partial message on the current
            // model is not overwritten.
            errRespModel.setHasError(true);
            errRespModel.setErrorMsg("< User aborted >"); //$NON-NLS-1$

            handlerError(errRespModel);
        } finally {
            // Notify action listeners
            new ArrayList<>(this.statusListeners).forEach(action -> action.onAbort());

        }

        // Worker threads are interrupted after the listeners are notified. Copying into a set
        // drops duplicates and lets the list change while the loop runs.
        Set<Thread> threads = new HashSet<>(getWorkerThreads());
        for(Thread thread: threads){
            thread.interrupt();
        }

    }

    /**
     * Check if task is aborted, if aborted, throw an AbortTaskError. This is to
     * ensure that the thread raise an error which will be raised to root caller,
     * in order to stop agent and workflow.
     * @return <code>false</code> when the task is not aborted
     */
    @Override
    public boolean checkAborted() {
        // This method never returns true. It either throws or returns false.
        if (isAborted) {
            throw new AbortTaskError();
        }
        return false;
    }

    @Override
    public boolean isAborted() {
        return this.isAborted;
    }

    @Override
    public boolean isCancelled() {
        // Cancellation and abort are one state.
        return isAborted();
    }

    @Override
    public boolean setCancelled(boolean cancel) {
        // Passing false does nothing, so a cancelled task cannot be resumed. The result is true in
        // every case.
        if (cancel) {
            abort();
        }
        return true;
    }

    /**
     * An InterruptedException variant of checkAborted for callers that handle interruption rather
     * than an Error.
     */
    public void checkCancelled() throws InterruptedException {
        if (isAborted) {
            throw new InterruptedException();
        }
    }

    @Override
    public void addTaskStatusListener(ITaskStatusListener listener) {
        this.statusListeners.add(listener);
    }

    @Override
    public boolean removeTaskStatusListener(ITaskStatusListener listener) {
        return this.statusListeners.remove(listener);
    }

    @Override
    public void onToolExecutionSucceed(ResponseModel.ToolCallModel toolCall) {
        // do nothing; could be handled by subclasses
    }

    @Override
    public void onToolExecutionFailed(ResponseModel.ToolCallModel toolCall) {
        // do nothing; could be handled by subclasses
    }
    
    /**
     * The live list, not a copy: callers add and remove threads through it.
     */
    public List<Thread> getWorkerThreads() {
        return this.workingThreads;
    }
    
}
