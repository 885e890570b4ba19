/*
 * Drives the browser UI for one assistant run: streamed and complete LLM responses, agent stack
 * pushes and pops, and tool execution events all feed a live tree of agent nodes and tool calls,
 * which is rebuilt from the inherited agent stack on each event. Before anything reaches the UI
 * handler, the response and tree are rebuilt as new sanitized objects, and non-forced updates are
 * throttled to one per 70 ms per response model. updateResponseOnUI, clearStatus and handlerError
 * hold UiRefreshLock. On finish, token totals are recomputed from the usage parser, one Pendo
 * completion or abort event is sent, and still-executing nodes and tool calls are closed before a
 * final model goes to the UI handler.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol;

import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.openai.OpenAiTokenUsage;
import dev.langchain4j.model.output.TokenUsage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel.AgentNodeChildModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel.AgentNodeModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel.AgenticTreeModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel.CallStatus;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel.SourceAgent;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel.ToolCallModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.pendo.AiPendoTracker;
import org.talend.studio.qlik.llmgateway.QlikLlmGatewayTokenUsage;

/**
 * Default assistant task which forwards responses, the agentic tree and tool call status to the browser UI.
 */
public class DefaultAssistantTask extends AbsAssistantTask {

    /**
     * Used only by updateResponseOnUI, to log a response that is dropped because the task has
     * already finished.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultAssistantTask.class);

    /**
     * Minimum gap between non-forced UI updates. For example, a partial response 40 ms after the
     * last send is skipped, while one 75 ms after it is sent.
     */
    private static final long REFRESH_INTERVAL = 70L;//ms

    /**
     * Live tree changed in place by the sync and upsert helpers. Models bound for the UI get a
     * sanitized copy instead, but getAgenticTreeModel returns this instance itself.
     */
    private AgenticTreeModel agenticTreeModel = createAgenticTreeModel();
    /**
     * Node id to node. Insertion order makes the tree's agentNodes list follow first appearance.
     * Nodes stay here after their agent is popped, so finished agents remain in the tree until
     * clearStatus.
     */
    private final Map<String, AgentNodeModel> agentNodeMap = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Tool call id to the id of the agent node that first recorded it. Success and failure events
     * carry no node, and this map routes them back to the original owner even after the active
     * agent has changed.
     */
    private final Map<String, String> toolCallAgentMap = new HashMap<>();
    private final IBrowserUiHandler uiHandler;
    private final Object UiRefreshLock = new Object();
    /**
     * Both totals are recomputed from the parser's full usage history, never added to
     * incrementally.
     */
    private int totalInputTokens = 0;
    private int totalOutputTokens = 0;
    /**
     * Last non-blank AI text seen by onCompleteResponse. It is reported to Pendo when the response
     * completes.
     */
    private String finalResponseText = "";
    /**
     * Holds one of "success", "failed", "cancelled" or "timeout". onError and abort change it, and
     * finishResponse reports it.
     */
    private String finalStatus = "success";
    /**
     * Ensures at most one Pendo lifecycle event per run. clearStatus resets it.
     */
    private boolean pendoLogged = false;
    /**
     * Set by onError for errors that are not user aborts. It makes finishResponse report an abort
     * with reason "exception" instead of a completion.
     */
    private boolean pendoAbortOnFinish = false;

    /**
     * uiHandler may be null. In that case the forwarding methods do nothing and Pendo lifecycle
     * tracking is off.
     */
    public DefaultAssistantTask(String assistantId, IBrowserUiHandler uiHandler) {
        super(assistantId, new ResponseModel());
        this.uiHandler = uiHandler;
    }

    @Override
    public void clearStatus() {
        // The whole reset happens under the UI lock, so a concurrent updateResponseOnUI never sees
        // a half-cleared tree.
        synchronized (UiRefreshLock) {
            super.clearStatus();
            agentNodeMap.clear();
            toolCallAgentMap.clear();
            // A new tree gets a new id and creation timestamp, so the next run does not reuse the
            // previous tree's identity.
            agenticTreeModel = createAgenticTreeModel();
            totalInputTokens = 0;
            totalOutputTokens = 0;
            finalResponseText = "";
            finalStatus = "success";
            pendoLogged = false;
            pendoAbortOnFinish = false;
            clearExecutingTools();
            clearInvokedAgents();
        }
    }

    @Override
    public void updateConversationTitle(String title) {
        if (uiHandler != null) {
            uiHandler.updateTitle(title);
        }
    }

    @Override
    public void handlePartialResponse(ResponseModel resp) {
        // This flag is computed without the agent-depth check used for complete responses, and the
        // update is not forced, so it is subject to throttling.
        resp.setFinalAnswer(isAnswerAgent() && isAnswerResponse());
        updateResponseOnUI(resp, false);
    }

    @Override
    protected void handleCompleteResponse(ChatResponse chatResp, ResponseModel resp) {
        String msgContent = resp.getMessage().toString();
        // An empty message without an error is only warned about in debug or dev mode. Processing
        // continues either way.
        if (msgContent.trim().isEmpty() && !resp.isHasError()) {
            if (CommonsPlugin.isDebugMode() || CommonsPlugin.isDevMode()) {
                Platform.getLog(getClass()).warn("[DefaultAssistantTask.handleCompleteResponse] WARNING: Message is empty and no error set!");
            }
        }
        // The final-answer flag also needs an agent stack depth of at most one. A complete
        // response from a nested agent is therefore never marked final.
        final boolean isFinalAnswer = isAnswerAgent() && isAnswerResponse() && (getAgentStack().size() <= 1);
        getRespModel().setFinalAnswer(isFinalAnswer);
        // The task's own response model is the one marked and force-sent, not the resp argument.
        updateResponseOnUI(getRespModel(), true);

        // Record AI message to memory when the response carries text
        try {
            // The check uses the raw chat response text, but msgContent, the accumulated message,
            // is what gets stored. A response with no text, such as a tool-call-only turn, adds
            // nothing to memory.
            if (StringUtils.isNotBlank(chatResp.aiMessage().text())) {
                recordAiMessage(msgContent);
            }
        } catch (Throwable e) {
            // A failure while writing memory is reported but does not break response handling.
            ExceptionHandler.process(e);
        }
    }

    /**
     * Add AI message into memory for subsequent LLM calls.
     *
     * @param message full AI message
     */
    private void recordAiMessage(final String message) {
        // Blank messages and a missing memory provider both skip recording silently.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        AssistantRuntimeConfiguration runtimeConfig = (AssistantRuntimeConfiguration) getAssistant().getRuntimeConfig();
        StudioChatMemoryProvider chatMemoryProvider = runtimeConfig.getChatMemoryProvider();
        if (chatMemoryProvider == null) {
            return;
        }
        // The message is attributed to the deepest node on the active stack of a sanitized copy.
        // The agent label falls back to the agent id, and with no active agent both stay null.
        final AgenticTreeModel tree = sanitizeAgenticTree(agenticTreeModel);
        final List<ResponseModel.AgentNodeModel> activeStack = ResponseModel.resolveActiveStack(tree);
        String agentId = null;
        String agentName = null;
        if (!activeStack.isEmpty()) {
            final ResponseModel.AgentNodeModel deepest = activeStack.get(activeStack.size() - 1);
            agentId = deepest.getAgentId();
            agentName = deepest.getLabel() != null ? deepest.getLabel() : deepest.getAgentId();
        }
        final SourceAgent sourceAgent = ResponseModel.resolveSourceAgent(tree);
        // The text is sanitized before storing, so later LLM calls see the same neutralized links
        // the UI displayed.
        chatMemoryProvider.addAiMessage(sanitizeText(message), agentId, agentName, sourceAgent);
    }

    @Override
    protected void handlerError(ResponseModel resp) {
        // Memory, the tree and the forced update are handled under the lock. The update is sent
        // before finishResponse, because updateResponseOnUI drops everything once the task reports
        // finished.
        synchronized (UiRefreshLock) {
            if (resp.isHasError()) {
                StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) getAssistant().getRuntimeConfig())
                        .getChatMemoryProvider();
                if (chatMemoryProvider != null) {
                    chatMemoryProvider.addAiMessage(resp.getErrorMsg());
                }
            }
            // Unfinished nodes and tool calls become cancelled if the user aborted, and failed
            // otherwise.
            finalizeAgenticTree(isAborted() ? CallStatus.cancelled : CallStatus.failed);
            updateResponseOnUI(resp, true);
            finishResponse();
        }
        // Debug serialization of the error response runs outside the lock. A serialization failure
        // is only reported.
        if (ExtensionUtils.debugLog) {
            try {
                Platform.getLog(getClass()).info(String.format("%s.handlerError: %s", getClass().getSimpleName(), ExtensionUtils.objMapper.writeValueAsString(resp)));//$NON-NLS-1$
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }
    }

    /**
     * Recomputing from the whole usage stack makes repeated calls from onCompleteResponse, onError
     * and finishResponse agree instead of double counting. A null parser or null usage stack
     * leaves the previous totals unchanged.
     */
    private void calculateTotalTokensFromParser() {
        TokenUsageParser parser = getUsageParser();
        if (parser == null) {
            return;
        }

        int totalNewInput = 0;
        int totalOutput = 0;

        Stack<TokenUsageParser.TokenUsageData> usages = parser.getTokenUsages();
        if (usages != null) {
            for (TokenUsageParser.TokenUsageData data : usages) {
                TokenUsage tu = data.getUsage();
                if (tu != null) {
                    int inputCount = 0;
                    if (tu.inputTokenCount() != null) {
                        inputCount = tu.inputTokenCount();
                    }

                    // Subtract cached tokens if the usage object includes cache details.
                    if (tu instanceof QlikLlmGatewayTokenUsage qlikTu) {
                        QlikLlmGatewayTokenUsage.InputTokensDetails inputTokensDetails = qlikTu.inputTokensDetails();
                        if (inputTokensDetails != null && inputTokensDetails.cachedTokens() != null) {
                            inputCount -= inputTokensDetails.cachedTokens();
                        }
                    } else if (tu instanceof OpenAiTokenUsage openaiTu) {
                        if (openaiTu.inputTokensDetails() != null && openaiTu.inputTokensDetails().cachedTokens() != null) {
                            inputCount -= openaiTu.inputTokensDetails().cachedTokens();
                        }
                    }

                    totalNewInput += inputCount;

                    if (tu.outputTokenCount() != null) {
                        totalOutput += tu.outputTokenCount();
                    }
                }
            }
            this.totalInputTokens = totalNewInput;
            this.totalOutputTokens = totalOutput;
        }
    }

    @Override
    public void finishResponse() {
        // Returns at once when the task already reports finished, so the Pendo event and the final
        // UI model are not repeated through this path.
        if (isFinishedResponse()) {
            return;
        }
        // Totals are refreshed first, so the Pendo event carries the latest counts.
        calculateTotalTokensFromParser();

        if (shouldTrackPendoLifecycle()) {
            if (!pendoLogged) {
                pendoLogged = true;
                // pendoAbortOnFinish takes precedence. In that case the abort event replaces the
                // completion event, and the status, tokens, text, tools and agents are not sent.
                if (pendoAbortOnFinish) {
                    AiPendoTracker.trackRequestAborted(getPendoChatId(), "exception");
                } else {
                    AiPendoTracker.trackResponseCompleted(getPendoChatId(), finalStatus, totalInputTokens, totalOutputTokens,
                            finalResponseText, getExecutingTools(), getInvokedAgents());
                }
            }
        }

        // The tree is closed before the base class finishes. Anything still executing becomes
        // cancelled if aborted, and succeed otherwise.
        finalizeAgenticTree(isAborted() ? CallStatus.cancelled : CallStatus.succeed);
        super.finishResponse();

        if (uiHandler != null) {
            // The final model is built fresh and passed straight to uiHandler.finishResponse. It
            // bypasses updateResponseOnUI and its throttling.
            ResponseModel finishResponseModel = createResponseModel();
            AgenticTreeModel sanitizedTree = sanitizeAgenticTree(agenticTreeModel);
            finishResponseModel.setAgenticTree(sanitizedTree);
            // Populate sourceAgent from the sanitized tree
            final SourceAgent sourceAgent = ResponseModel.resolveSourceAgent(sanitizedTree);
            finishResponseModel.applySourceAgent(sourceAgent);
            uiHandler.finishResponse(finishResponseModel);
        }
    }

    private boolean shouldTrackPendoLifecycle() {
        // Pendo events are sent only when a UI handler exists and the assistant is not marked
        // silent.
        if (uiHandler == null) {
            return false;
        }
        if (getAssistant() != null && getAssistant().isSilent()) {
            return false;
        }
        return true;
    }

    @Override
    public void showModificationDetails(AssistantTaskSession details) {
        // Forwarded only when a UI handler is present, like the other forwarding methods.
        if (uiHandler != null) {
            uiHandler.showModificationDetails(details);
        }
    }

    // ==================== Invoked Agents Tracking for Pendo ====================
    private final List<String> invokedAgents = Collections.synchronizedList(new ArrayList<>());

    public List<String> getInvokedAgents() {
        // Returns a snapshot copy, so callers can iterate without holding the synchronized list's
        // lock.
        return new ArrayList<>(invokedAgents);
    }

    public void clearInvokedAgents() {
        invokedAgents.clear();
    }

    @Override
    public void pushAgentToStack(Map<String, Object> agentInfo) {
        // The agent is recorded once under its "agentId", falling back to "name", in order of
        // first invocation. The tree is then rebuilt so the new agent becomes the active node, and
        // the UI is forced to update.
        super.pushAgentToStack(agentInfo);
        if (agentInfo != null) {
            String agentId = (String) agentInfo.get("agentId");
            if (agentId == null) {
                agentId = (String) agentInfo.get("name");
            }
            if (agentId != null && !invokedAgents.contains(agentId)) {
                invokedAgents.add(agentId);
            }
        }

        syncAgenticTreeFromStack();
        updateResponseOnUI(curRespModel(), true);
    }

    @Override
    public Map<String, Object> popAgentFromStack() {
        Map<String, Object> poppedAgentInfo = super.popAgentFromStack();
        // After the pop, the sync no longer treats the popped node as active.
        // markAgentNodeFinished then closes it if it is still executing, before the forced UI
        // update.
        syncAgenticTreeFromStack();
        markAgentNodeFinished(poppedAgentInfo);
        updateResponseOnUI(curRespModel(), true);
        return poppedAgentInfo;
    }

    // ==================== Executing Tools Tracking for Pendo ====================
    private final List<String> executingTools = Collections.synchronizedList(new ArrayList<>());

    public List<String> getExecutingTools() {
        // Returns a snapshot copy of the distinct tool names, in first-use order.
        return new ArrayList<>(executingTools);
    }

    public void clearExecutingTools() {
        executingTools.clear();
    }

    @Override
    public void beforeToolExecuting(ToolCallModel toolCall) {
        // Tool names are recorded once each, no matter how many times a tool runs.
        if (toolCall != null && toolCall.getName() != null) {
            String tName = toolCall.getName();
            if (!executingTools.contains(tName)) {
                executingTools.add(tName);
            }
        }
        // Syncing first makes the active node reflect the current stack. The tool call is then
        // attached under that node as the preferred owner. With an empty stack there is no active
        // node, and the call is not added to the tree.
        syncAgenticTreeFromStack();
        AgentNodeModel currentNode = currentActiveAgentNode();
        if (currentNode != null) {
            upsertToolCall(currentNode, toolCall);
        }
        updateResponseOnUI(curRespModel(), true);
    }

    public AgenticTreeModel getAgenticTreeModel() {
        return agenticTreeModel;
    }

    public void updateResponseOnUI(ResponseModel respModel, boolean force) {
        // Order matters here. The tree is synced and a sanitized copy is attached even when the
        // update is then dropped. Updates stop once the task is finished. A non-forced update is
        // throttled against this model's lastSentTimestamp, and the UI receives a fully rebuilt
        // copy.
        synchronized (UiRefreshLock) {
            syncAgenticTreeFromStack();
            respModel.setAgenticTree(sanitizeAgenticTree(agenticTreeModel));
            if (isFinishedResponse()) {
                if (logger.isInfoEnabled()) {
                    logger.info("""
                            The response won't be displayed since the task is finished.
                            ```
                            %s
                            ```
                            """.formatted(respModel));
                }
                return;
            }
            // Example: last send at t=1000 with force=false. At t=1050 the gap is 50 ms, under 70,
            // so the update is skipped. At t=1080 it is sent.
            boolean isInterval = System.currentTimeMillis() - respModel.getLastSentTimestamp() < getRefreshInterval();
            if (!force && isInterval) {//prevent too many update frequency
                return;
            }
            // The timestamp is updated even without a UI handler, so throttling behaves the same
            // either way.
            respModel.setLastSentTimestamp(System.currentTimeMillis());
            if (uiHandler != null) {
                // Strictly sanitize into a brand-new object tree before sending to UI
                uiHandler.updateResponse(buildSanitizedResponse(respModel));
            }
        }
    }

    /**
     * Build a brand-new ResponseModel with a sanitized message and agentic tree.
     */
    private ResponseModel buildSanitizedResponse(final ResponseModel src) {
        // Scalar fields are copied. The message is sanitized, and the tree is rebuilt again from
        // the source's tree, so the UI never shares the tree or message objects the task keeps
        // mutating.
        final ResponseModel sanitized = new ResponseModel();
        sanitized.setRespId(src.getRespId());
        sanitized.setLastSentTimestamp(src.getLastSentTimestamp());
        sanitized.setMessageDone(src.isMessageDone());
        sanitized.setHasError(src.isHasError());
        sanitized.setErrorMsg(src.getErrorMsg());
        sanitized.setTokenUsage(src.getTokenUsage());
        sanitized.setFinalAnswer(src.isFinalAnswer());
        sanitized.setMessage(new StringBuilder(sanitizeMessage(src)));
        // agenticTree is newly built by sanitizeAgenticTree
        final AgenticTreeModel sanitizedTree = sanitizeAgenticTree(src.getAgenticTree());
        sanitized.setAgenticTree(sanitizedTree);
        // Populate sourceAgent from the sanitized tree
        final SourceAgent sourceAgent = ResponseModel.resolveSourceAgent(sanitizedTree);
        sanitized.applySourceAgent(sourceAgent);
        return sanitized;
    }

    private String sanitizeMessage(final ResponseModel respModel) {
        final StringBuilder messageBuilder = respModel.getMessage();
        // A null message builder becomes "", so the UI always receives a message string.
        final String raw = Objects.toString(messageBuilder, "");
        return sanitizeText(raw);
    }

    /**
     * Create a fully independent copy of the agentic tree with sanitized text fields.
     */
    private AgenticTreeModel sanitizeAgenticTree(final AgenticTreeModel tree) {
        // Precondition: activeAgentNodeIds, and each node's children and toolCalls, must be
        // non-null, since they are copied or iterated directly. Nodes created by
        // syncAgenticTreeFromStack start with empty lists. Only node labels and tool-call
        // arguments pass through sanitizeText.
        if (tree == null) {
            return null;
        }
        final AgenticTreeModel sanitized = new AgenticTreeModel(tree.getId());
        sanitized.setCreatedTimestamp(tree.getCreatedTimestamp());
        sanitized.setDone(tree.isDone());
        sanitized.setRootAgentNodeId(tree.getRootAgentNodeId());
        sanitized.setActiveAgentNodeId(tree.getActiveAgentNodeId());
        sanitized.setActiveAgentNodeIds(new ArrayList<>(tree.getActiveAgentNodeIds()));

        final List<AgentNodeModel> sanitizedNodes = new ArrayList<>();
        for (final AgentNodeModel node : tree.getAgentNodes()) {
            final AgentNodeModel sanitizedNode = new AgentNodeModel(node.getId());
            sanitizedNode.setParentId(node.getParentId());
            sanitizedNode.setLevel(node.getLevel());
            sanitizedNode.setAgentId(node.getAgentId());
            // Clone label (sanitized)
            sanitizedNode.setLabel(sanitizeText(node.getLabel()));
            sanitizedNode.setManuallyInvoked(node.isManuallyInvoked());
            sanitizedNode.setStatus(node.getStatus());
            // Rebuild children list
            final List<AgentNodeChildModel> childModels = new ArrayList<>(node.getChildren().size());
            for (final AgentNodeChildModel child : node.getChildren()) {
                childModels.add(new AgentNodeChildModel(child.getType(), child.getId()));
            }
            sanitizedNode.setChildren(childModels);
            // Rebuild toolCalls list with sanitized arguments
            final List<ToolCallModel> sanitizedToolCalls = new ArrayList<>(node.getToolCalls().size());
            for (final ToolCallModel toolCall : node.getToolCalls()) {
                sanitizedToolCalls.add(cloneToolCall(toolCall));
            }
            sanitizedNode.setToolCalls(sanitizedToolCalls);
            sanitizedNodes.add(sanitizedNode);
        }
        sanitized.setAgentNodes(sanitizedNodes);
        return sanitized;
    }

    /**
     * Create a fully independent clone of a ToolCallModel with sanitized arguments.
     */
    private ToolCallModel cloneToolCall(final ToolCallModel toolCall) {
        // Only the arguments are sanitized. The id, name, label and status fields are copied as
        // they are.
        final ToolCallModel clonedToolCall = new ToolCallModel(toolCall.getId(), toolCall.getName(), toolCall.getLabel());
        clonedToolCall.setCallStatus(toolCall.getCallStatus());
        clonedToolCall.setCallStatusInfo(toolCall.getCallStatusInfo());
        clonedToolCall.setArguments(sanitizeText(toolCall.getArguments()));
        return clonedToolCall;
    }

    private String sanitizeText(final String text) {
        // Null passes through as null, unlike sanitizeMessage, which turns a null message into "".
        if (text == null) {
            return null;
        }
        return neutralizeDangerousJavascript(text);
    }

    private String neutralizeDangerousJavascript(final String text) {
        // Example: "[x](javascript:alert(1))" becomes "[x](#alert(1))". The link target becomes an
        // in-page anchor, and the surrounding text stays.
        return DANGEROUS_MARKDOWN_LINK_PROTOCOL_PATTERN.matcher(text).replaceAll("](#");
    }

    /**
     * Case-insensitive, and allows whitespace after "(" and before ":". So "]( JavaScript :"
     * matches, and so do vbscript: and data: targets.
     */
    private static final Pattern DANGEROUS_MARKDOWN_LINK_PROTOCOL_PATTERN = Pattern
            .compile("(?i)]\\(\\s*(?:javascript|vbscript|data)\\s*:");

    /**
     * @return the refresh interval in milliseconds for updating the response UI.
     */
    private long getRefreshInterval() {
        return REFRESH_INTERVAL;
    }


    @Override
    public void onToolExecutionSucceed(ToolCallModel toolCall) {
        // A null preferred node makes upsertToolCall find the node that recorded this call through
        // toolCallAgentMap. Exceptions from the UI update are routed to onError. The
        // tool-call-done flag is set even without a UI handler.
        super.onToolExecutionSucceed(toolCall);
        if (uiHandler != null) {
            try {
                syncAgenticTreeFromStack();
                upsertToolCall(null, toolCall);
                updateResponseOnUI(getRespModel(), true);
            } catch (Throwable e) {
                onError(e);
            }
        }
        this.setToolCallDone(true);
    }

    @Override
    public void onToolExecutionFailed(ToolCallModel toolCall) {
        // Same routing as the success path, but an exception from the UI update here propagates to
        // the caller, and setToolCallDone is then not reached.
        super.onToolExecutionFailed(toolCall);
        if (uiHandler != null) {
            syncAgenticTreeFromStack();
            upsertToolCall(null, toolCall);
            updateResponseOnUI(getRespModel(), true);
        }
        this.setToolCallDone(true);
    }

    @Override
    public void askUserForClarification(Clarification clarification) {
        // Without a UI handler the clarification request is ignored.
        if (uiHandler != null) {
            uiHandler.askUserForClarification(clarification);
        }
    }


    @Override
    public void onCompleteResponse(ChatResponse chatResp) {
        try {
            // Token totals are refreshed, and the last non-blank text is kept for the Pendo
            // report. Any exception in this path is reported and swallowed.
            super.onCompleteResponse(chatResp);
            calculateTotalTokensFromParser();
            if (chatResp != null && chatResp.aiMessage() != null) {
                String txt = chatResp.aiMessage().text();
                if (StringUtils.isNotBlank(txt)) {
                    this.finalResponseText = txt;
                }
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    @Override
    public void onError(Throwable err) {
        try {
            // Computed before super.onError. It is true only when the task is not aborted and the
            // error is not an AbortTaskError, whether directly or as the direct cause.
            this.pendoAbortOnFinish = !isAborted() && !(err instanceof AbortTaskError)
                    && !(err != null && err.getCause() instanceof AbortTaskError);

            super.onError(err);
            this.finalStatus = "failed";
            // The status defaults to "failed". An aborted task becomes "cancelled" and clears the
            // abort-report flag. A message containing "timeout" or "time out" in any case, such as
            // "Read Timeout", or a TimeoutException, becomes "timeout".
            if (isAborted()) {
                this.finalStatus = "cancelled";
                this.pendoAbortOnFinish = false;
            } else if (err != null) {
                String msg = err.getMessage() != null ? err.getMessage().toLowerCase() : "";
                if (msg.contains("timeout") || msg.contains("time out") || err instanceof TimeoutException) {
                    this.finalStatus = "timeout";
                }
            }
            calculateTotalTokensFromParser();
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    @Override
    public void abort() {
        // Set before super.abort, so any status reporting triggered during the abort already sees
        // "cancelled".
        this.finalStatus = "cancelled";
        super.abort();
    }

    @Override
    public ChatFilePermission requestFilePermission(ChatFilePermission permission) {
        if (uiHandler != null) {
            // Without a UI handler the requested permission is returned unchanged, so the caller
            // gets back what it asked for.
            return uiHandler.requestFilePermission(permission);
        }
        return permission;
    }

    private String buildAgenticTreeId() {
        // The id comes from the current millisecond, so two trees created in the same millisecond
        // share an id.
        return "agentic_tree_" + System.currentTimeMillis();
    }

    private AgenticTreeModel createAgenticTreeModel() {
        AgenticTreeModel treeModel = new AgenticTreeModel(buildAgenticTreeId());
        treeModel.setCreatedTimestamp(System.currentTimeMillis());
        return treeModel;
    }

    private void syncAgenticTreeFromStack() {
        // The stack is copied and reversed. Index 0 is then treated as the root, and the last
        // entry as the active agent.
        List<Map<String, Object>> stack = new ArrayList<>(getAgentStack());
        Collections.reverse(stack);
        // With an empty stack nothing is active, but existing nodes are kept. done becomes true
        // once the task is finished and never reverts.
        if (stack.isEmpty()) {
            agenticTreeModel.setActiveAgentNodeId(null);
            agenticTreeModel.setActiveAgentNodeIds(new ArrayList<>());
            agenticTreeModel.setDone(agenticTreeModel.isDone() || isFinishedResponse());
            return;
        }
        Set<String> activeNodeIds = new LinkedHashSet<>();
        String parentId = null;
        // Example: reversed stack [A, B, C]. A gets level 0 and no parent, B gets level 1 under A,
        // and C gets level 2 under B. Each is linked as an "agent" child of its parent. The active
        // id becomes C, and the active ids become [A, B, C].
        for (int i = 0; i < stack.size(); i++) {
            Map<String, Object> item = stack.get(i);
            // String.valueOf turns a missing "id" into the text "null", whereas the root id and
            // popped ids use stringVal, which keeps null.
            String nodeId = String.valueOf(item.get("id"));
            activeNodeIds.add(nodeId);
            AgentNodeModel node = agentNodeMap.get(nodeId);
            if (node == null) {
                node = new AgentNodeModel(nodeId);
                node.setChildren(new ArrayList<>());
                node.setToolCalls(new ArrayList<>());
                agentNodeMap.put(nodeId, node);
            }
            node.setParentId(parentId);
            node.setLevel(i);
            node.setAgentId(stringVal(item.get("agentId")));
            node.setLabel(stringVal(item.get("name")));
            // Only a Boolean TRUE value counts. A string "true" or a missing entry leaves the flag
            // false.
            node.setManuallyInvoked(Boolean.TRUE.equals(item.get("isManuallyInvoked")));
            // Any node on the stack is reset to executing, even one marked succeed earlier. Failed
            // and cancelled stick.
            if (node.getStatus() != CallStatus.failed && node.getStatus() != CallStatus.cancelled) {
                node.setStatus(CallStatus.executing);
            }
            if (parentId != null) {
                AgentNodeModel parentNode = agentNodeMap.get(parentId);
                appendChildIfMissing(parentNode, "agent", nodeId);
            }
            parentId = nodeId;
        }
        // Nodes that left the stack but are still executing are closed. They take the status of
        // their last child, or succeed.
        for (AgentNodeModel node : agentNodeMap.values()) {
            if (!activeNodeIds.contains(node.getId()) && node.getStatus() == CallStatus.executing) {
                node.setStatus(resolveNodeStatus(node, CallStatus.succeed));
            }
        }
        String rootNodeId = stringVal(stack.get(0).get("id"));
        agenticTreeModel.setRootAgentNodeId(rootNodeId);
        agenticTreeModel.setActiveAgentNodeIds(new ArrayList<>(activeNodeIds));
        agenticTreeModel.setActiveAgentNodeId(parentId);
        // The list is replaced with a snapshot of every node seen this run, so later map changes
        // do not alter it.
        agenticTreeModel.setAgentNodes(new ArrayList<>(agentNodeMap.values()));
        agenticTreeModel.setDone(agenticTreeModel.isDone() || isFinishedResponse());
    }

    private void markAgentNodeFinished(Map<String, Object> poppedAgentInfo) {
        if (poppedAgentInfo == null) {
            return;
        }
        // Nodes are looked up by the popped entry's "id". An unknown id, or a node that is no
        // longer executing, is left as it is.
        String nodeId = stringVal(poppedAgentInfo.get("id"));
        AgentNodeModel node = agentNodeMap.get(nodeId);
        if (node == null) {
            return;
        }
        if (node.getStatus() == CallStatus.executing) {
            node.setStatus(resolveNodeStatus(node, CallStatus.succeed));
        }
    }

    /**
     * A node inherits its last child's outcome once that child has finished. Example: if the last
     * child is a tool that failed, the node becomes failed. With no children, or a last child that
     * is still executing or unknown, defaultStatus applies.
     */
    private CallStatus resolveNodeStatus(final AgentNodeModel node, final CallStatus defaultStatus) {
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return defaultStatus;
        }
        final AgentNodeChildModel lastChild = node.getChildren().get(node.getChildren().size() - 1);
        final CallStatus childStatus = resolveChildStatus(lastChild);
        if (childStatus == null || childStatus == CallStatus.executing) {
            return defaultStatus;
        }
        return childStatus;
    }

    private CallStatus resolveChildStatus(final AgentNodeChildModel child) {
        if (child == null) {
            return null;
        }
        if ("tool".equals(child.getType())) {
            // Tool ids are searched across all nodes' tool calls, and the first match wins. Agent
            // children are looked up directly. Any other child type yields null.
            final String toolId = child.getId();
            for (final AgentNodeModel node : agentNodeMap.values()) {
                for (final ToolCallModel toolCall : node.getToolCalls()) {
                    if (Objects.equals(toolId, toolCall.getId())) {
                        return toolCall.getCallStatus();
                    }
                }
            }
            return null;
        }
        if ("agent".equals(child.getType())) {
            final AgentNodeModel childNode = agentNodeMap.get(child.getId());
            return childNode == null ? null : childNode.getStatus();
        }
        return null;
    }

    private AgentNodeModel currentActiveAgentNode() {
        // Relies on the active id set by the most recent sync, so callers sync first.
        String activeNodeId = agenticTreeModel.getActiveAgentNodeId();
        if (activeNodeId == null) {
            return null;
        }
        return agentNodeMap.get(activeNodeId);
    }

    /**
     * The node is chosen in this order: the preferred node, then the node recorded for this tool
     * id, then the active node. If none is found, the event is dropped.
     */
    private void upsertToolCall(AgentNodeModel preferredAgentNode, ToolCallModel toolCall) {
        if (toolCall == null || toolCall.getId() == null) {
            return;
        }
        String toolId = toolCall.getId();
        AgentNodeModel node = preferredAgentNode;
        if (node == null) {
            String agentNodeId = toolCallAgentMap.get(toolId);
            if (agentNodeId != null) {
                node = agentNodeMap.get(agentNodeId);
            }
        }
        if (node == null) {
            node = currentActiveAgentNode();
        }
        if (node == null) {
            return;
        }
        ToolCallModel existing = null;
        for (ToolCallModel model : node.getToolCalls()) {
            if (Objects.equals(model.getId(), toolId)) {
                existing = model;
                break;
            }
        }
        // A new call stores the given object itself, links it as a "tool" child and records its
        // owner. Later events copy their fields onto this first stored instance.
        if (existing == null) {
            node.getToolCalls().add(toolCall);
            appendChildIfMissing(node, "tool", toolId);
            toolCallAgentMap.put(toolId, node.getId());
            return;
        }
        existing.setName(toolCall.getName());
        existing.setLabel(toolCall.getLabel());
        existing.setArguments(toolCall.getArguments());
        existing.setCallStatus(toolCall.getCallStatus());
        existing.setCallStatusInfo(toolCall.getCallStatusInfo());
    }

    private void appendChildIfMissing(AgentNodeModel parent, String type, String id) {
        if (parent == null || parent.getChildren() == null) {
            return;
        }
        // Duplicates are judged by both type and id, so an agent and a tool with the same id can
        // both be children.
        boolean exists = parent.getChildren().stream()
                .anyMatch(child -> Objects.equals(type, child.getType()) && Objects.equals(id, child.getId()));
        if (!exists) {
            parent.getChildren().add(new AgentNodeChildModel(type, id));
        }
    }

    private void finalizeAgenticTree(CallStatus unfinishedStatus) {
        // For each node, tool calls are settled first, so a node whose last child is one of its
        // own tools resolves to that tool's final status. For example, on cancellation an
        // executing tool becomes cancelled, and so does its node.
        syncAgenticTreeFromStack();
        for (AgentNodeModel node : agentNodeMap.values()) {
            for (ToolCallModel toolCall : node.getToolCalls()) {
                if (toolCall.getCallStatus() == null || toolCall.getCallStatus() == CallStatus.executing) {
                    toolCall.setCallStatus(unfinishedStatus);
                }
            }
            if (node.getStatus() == CallStatus.executing) {
                node.setStatus(resolveNodeStatus(node, unfinishedStatus));
            }
        }
        // Afterwards nothing is active and the tree is marked done. Later syncs cannot clear done,
        // because it is sticky.
        agenticTreeModel.setActiveAgentNodeId(null);
        agenticTreeModel.setActiveAgentNodeIds(new ArrayList<>());
        agenticTreeModel.setDone(true);
        agenticTreeModel.setAgentNodes(new ArrayList<>(agentNodeMap.values()));
    }

    private String stringVal(Object val) {
        // Keeps null as null, unlike String.valueOf, which would give the text "null".
        return val == null ? null : String.valueOf(val);
    }

}
