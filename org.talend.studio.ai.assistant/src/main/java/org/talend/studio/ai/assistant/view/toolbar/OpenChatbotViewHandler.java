/*
 * Command handler that opens the assistant chat view when the assistant service is present and
 * does nothing otherwise. Cancellation and interruption are ignored, and any other failure is
 * shown in an error dialog.
 */
package org.talend.studio.ai.assistant.view.toolbar;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.swt.widgets.Display;
import org.talend.commons.ui.runtime.exception.ExceptionMessageDialog;
import org.talend.commons.ui.runtime.service.IAiAssistantService;

public class OpenChatbotViewHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IAiAssistantService.get().ifPresent(service -> {
            try {
                service.showChatbot(null, false);
            } catch (OperationCanceledException | InterruptedException e) {
                // silently ignore
            } catch (Throwable e) {
                // asyncExec queues the error dialog on the UI thread instead of opening it inside
                // the handler; it has an empty title and the exception message as its text.
                Display.getDefault().asyncExec(() -> ExceptionMessageDialog.openError(null, "", e.getMessage(), e)); //$NON-NLS-1$
            }
        });
        return null;
    }
}
