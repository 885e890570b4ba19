package org.talend.studio.ai.assistant.extension.task;

/**
 * Progress monitor for agents.
 */
public interface IAssistantProgressMonitor {

    /**
     * Returns whether cancellation of current operation has been requested. Long-running operations should periodically
     * check the return value of this method and abort the operation otherwise. For example,
     * <code>{@link #checkCancelled()}</code> can be used to check that.
     *
     * @return <code>true</code> if cancellation has been requested, and <code>false</code> otherwise
     * @see #checkCancelled()
     */
    boolean isCancelled();

    /**
     * Checks whether cancellation of current operation has been requested. Long-running operations should call this
     * method periodically. If cancellation has been requested, this method throws
     * <code>InterruptedException</code>.
     *
     * @exception InterruptedException if cancellation has been requested
     */
    void checkCancelled() throws InterruptedException;

    /**
     * Sets the cancel state to the given value.
     *
     * @param value <code>true</code> indicates that cancellation has been requested, and <code>false</code> indicates that
     * it has not been
     * @see #isCancelled()
     * @see #checkCancelled()
     */
    boolean setCancelled(boolean value);
}
