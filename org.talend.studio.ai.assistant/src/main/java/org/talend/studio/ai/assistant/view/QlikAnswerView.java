/*
 * Eclipse view that hosts a single QlikAnswerWidget stretched over the whole view, with a static
 * handle to the most recently constructed view for other code to reach it. createPartControl
 * builds the widget with file and folder browser context actions and the JOB suggestion group.
 * refreshPage, startNewChat, showMessage and getCurAssistant forward to that widget and need
 * createPartControl to have run first. updateContext goes to a static method of the widget class
 * instead.
 */
package org.talend.studio.ai.assistant.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.talend.commons.ui.runtime.ai.ChatbotAssistantQuestion;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.service.FocusedItems;
import org.talend.studio.ai.assistant.view.provider.FileBrowserContextActionProvider;
import org.talend.studio.ai.assistant.view.provider.FolderBrowserContextActionProvider;
import org.talend.studio.ai.assistant.view.provider.RepositoryItemProvider;

public class QlikAnswerView extends ViewPart {

    private QlikAnswerWidget widget;

    /**
     * Set by each constructor to the newest view; nothing in this class resets it.
     */
    private static QlikAnswerView inst;

    private RepositoryItemProvider repositoryItemProvider;

    public QlikAnswerView() {
        inst = this;
        repositoryItemProvider = new RepositoryItemProvider();
    }

    public static QlikAnswerView getInst() {
        return inst;
    }

    @Override
    public void createPartControl(final Composite parent) {

        final Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new FormLayout());
        // Attaching all four sides at 0% and 100% makes the widget fill the panel as it resizes.
        FormData fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        fd.top = new FormAttachment(0);
        fd.bottom = new FormAttachment(100);

        // Supplies the file and folder browser actions; the dispose hook is empty because no
        // global context is tracked.
        IAiAssistantService.IContextProvider provider = IAiAssistantService.ContextProvider.builder() //
                .addActionProvider(new FileBrowserContextActionProvider()) //
                .addActionProvider(new FolderBrowserContextActionProvider()) //
                .onDispose(() -> {
                    /* do nothing, no global context is tracked */}) //
                .build();

        widget = new QlikAnswerWidget(panel, SWT.NONE, "supervisor_globalSupervisor", null, provider, true);
        widget.setLayoutData(fd);
        widget.updateStartViewSuggestions(IAiAssistantService.SuggestionGroup.JOB.name()); // update suggestion using JOB group
    }

    /**
     * Uses a static method of the widget class, so it does not depend on this view's widget having
     * been created.
     */
    public void updateContext(final FocusedItems items) {
        QlikAnswerWidget.updateContext(items);
    }

    @Override
    public void setFocus() {
    }

    public void refreshPage() {
        widget.refreshPage();
    }

    public void startNewChat(ChatbotAssistantQuestion question) throws Throwable {
        widget.startNewChat(question);
    }

    public void showMessage(String id, String title, String message) {
        widget.showMessage(id, title, message);
    }

    public IAssistant getCurAssistant() {
        return widget.getCurAssistant();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (widget != null) {
            widget.dispose();
        }
    }

}
