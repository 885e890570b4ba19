/*
 * Sets the contract for a running assistant task: it receives streamed model callbacks (partial
 * text, tool calls, thinking, completion and errors) and talks to the user for clarifications,
 * file permissions and modification details. It also controls abort and status listeners, and
 * inherits tool-execution and progress-monitor callbacks from its two parents.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol;

import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialThinkingContext;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.PartialToolCallContext;
import dev.langchain4j.service.tool.BeforeToolExecution;

import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.task.IAssistantProgressMonitor;
import org.talend.studio.ai.assistant.extension.tool.reserved.IToolExecutionListener;

/**
 * the running assistant task
 */
public interface IAssistantTask extends IToolExecutionListener, IAssistantProgressMonitor {

    /**
     * All methods have empty defaults, so a listener implements only the events it needs.
     * AbsAssistantTask calls them after its own handling of completion, errors and abort.
     */
    interface ITaskStatusListener {

        default void onCompleteResponse(ChatResponse chatResp) { }

        default void onError(Throwable err) { }

        default void onAbort() { }
    }

    /**
     * The key under which this conversation's chat memory is kept.
     */
    String getMemoryId();

    void updateConversationTitle(String title);

    ResponseModel getRespModel();

    boolean isFinishedResponse();

    void onPartialResponse(PartialResponse resp, PartialResponseContext context);

    void onPartialResponse(String token);

    void onPartialToolCallWithContext(PartialToolCall toolCall, PartialToolCallContext toolCallCtx);

    void onPartialThinkingWithContext(PartialThinking thinking, PartialThinkingContext thinkingContext);

    /** handle partial response */
    void handlePartialResponse(ResponseModel respModel);

    void onCompleteResponse(ChatResponse chatResp);

    void onError(Throwable err);

    void finishResponse();

    void showModificationDetails(AssistantTaskSession modification);

    void askUserForClarification(Clarification clarification);

    /**
     * The user's answer comes back as the returned ChatFilePermission.
     */
    ChatFilePermission requestFilePermission(ChatFilePermission permissionRequest);

    void beforeToolExecution(BeforeToolExecution toolExec);

    /** abort the working task */
    void abort();

    void addTaskStatusListener(ITaskStatusListener listener);

    boolean removeTaskStatusListener(ITaskStatusListener listener);

    /**
     * Resets per-run state so the same task can serve the next exchange.
     */
    void clearStatus();

}
