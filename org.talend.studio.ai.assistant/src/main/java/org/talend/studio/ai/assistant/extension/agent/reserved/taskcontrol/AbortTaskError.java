package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol;

/**
 * Thrown by Agent tool call or by assistant task to abort the current task when user asks to stop the conversation/tasks.
 */
@SuppressWarnings("serial")
public class AbortTaskError extends Error {

    /**
     * Extends Error rather than Exception so that catch (Exception) blocks in tools and agents do
     * not swallow the abort on its way to the root caller.
     */
    public AbortTaskError() {
        super("User aborted");
    }
}
