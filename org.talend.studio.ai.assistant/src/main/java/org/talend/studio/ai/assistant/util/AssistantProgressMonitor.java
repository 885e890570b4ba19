/*
 * Lets Eclipse code that takes an IProgressMonitor see and set the cancellation flag of a wrapped
 * assistant monitor. Cancellation is the only state it keeps in step: each progress, task-name and
 * sub-task callback is an empty no-op.
 */
package org.talend.studio.ai.assistant.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.studio.ai.assistant.extension.task.IAssistantProgressMonitor;

/**
 * Adapts an {@link IAssistantProgressMonitor} to the {@link IProgressMonitor} API. Only the cancellation state is
 * forwarded, progress reporting is ignored.
 */
public class AssistantProgressMonitor implements IProgressMonitor {

    private IAssistantProgressMonitor monitor;

    /**
     * The monitor must be non-null, because isCanceled and setCanceled use it without a check.
     */
    public AssistantProgressMonitor(IAssistantProgressMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void done() {
    }

    @Override
    public void internalWorked(double work) {
    }

    @Override
    public boolean isCanceled() {
        // The flag is read from the wrapped monitor on every call and not cached, so a cancel set
        // on either side shows up here at once.
        return this.monitor.isCancelled();
    }

    @Override
    public void setCanceled(boolean value) {
        this.monitor.setCancelled(value);
    }

    @Override
    public void setTaskName(String name) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
    }

}
