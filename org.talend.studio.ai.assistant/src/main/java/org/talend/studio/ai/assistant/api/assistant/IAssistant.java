package org.talend.studio.ai.assistant.api.assistant;

import java.util.List;

import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.model.IAssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.history.model.AssistantStorage;

/**
 * A user facing assistant, which accepts questions and answers them
 */
public interface IAssistant {

    /**
     * Splitter used with the reply-to-agent stack string; its surrounding spaces are part of the
     * value.
     */
    public static final String REPLY_TO_AGENT_SPLITTER = " -> ";

    String getId();

    /**
     * Null by default for implementations that have no agent id.
     */
    default String getAgentId() {
        return null;
    }

    /**
     * Null by default for implementations that have no agent name.
     */
    default String getAgentName() {
        return null;
    }

    String handleQuestion(String userQuestion) throws Throwable;

    /**
     * Handle a chat question, with the user's focus as its context.
     */
    void handleChat(String userFocus, String question) throws Throwable;

    void refreshModel();

    boolean isSilent();

    void setSilent(boolean silent);

    boolean isDisposed();

    void dispose();

    void reset();

    void clearMemory();

    // stop the assistant (cancel current execution)
    void abort();

    List<String> getTempNotes();

    void setTempNotes(List<String> notes);

    public String getReplyToAgentStack();

    public void setReplyToAgentStack(String replyToAgentStack);

    IAssistantRuntimeConfiguration getRuntimeConfig();

    void checkRuntimeConfiguration();

    AbsAssistantTask getAssistantTask();

    /**
     * Snapshot the conversation state for a later restore.
     */
    AssistantStorage store();

    /**
     * Restore conversation state from a prior {@link #store()} snapshot.
     */
    void restore(AssistantStorage storage);
}
