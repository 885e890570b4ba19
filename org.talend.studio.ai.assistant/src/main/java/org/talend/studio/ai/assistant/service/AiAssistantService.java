/*
 * Implements the assistant service: it keeps the current focused items, opens the chat view, and
 * runs batches of assistant questions. updateContext replaces the automatic focused items only
 * when they differ, carries manual items over, and then pushes the result to the chat widget. The
 * public processQuestions runs either under a cancellable progress dialog or directly. The static
 * worker answers each question from a built-in supplier or from a freshly created assistant, which
 * it disposes afterwards. Availability and token checks go to the static gateway info provider,
 * and the global configuration is built lazily and cached.
 */
package org.talend.studio.ai.assistant.service;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.ai.ChatbotAssistantQuestion;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.studio.ai.assistant.api.assistant.Assistants;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.api.assistant.IManualAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.DefaultAssistantTask;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.register.reserved.AssistantExtensionLoader;
import org.talend.studio.ai.assistant.history.HistoryManager;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.pendo.AiPendoTracker;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;
import org.talend.studio.ai.assistant.util.CommonUtils;
import org.talend.studio.ai.assistant.view.QlikAnswerView;
import org.talend.studio.ai.assistant.view.QlikAnswerWidget;
import org.talend.studio.ai.assistant.view.provider.FileBrowserContextActionProvider;
import org.talend.studio.ai.assistant.view.provider.FolderBrowserContextActionProvider;

public class AiAssistantService implements IAiAssistantService {

    /**
     * Starts empty so getFocusedItems has a value before the first updateContext; on each context
     * change it is replaced as a whole rather than mutated.
     */
    private FocusedItems focusedItems = new FocusedItems(Collections.EMPTY_LIST);

    /**
     * Built by getGlobalConfig on first use and reused afterwards.
     */
    private AssistantGlobalConfiguration globalConfig;

    @Override
    public FocusedItems getFocusedItems() {
        return focusedItems;
    }

    @Override
    public List<IFocusedItem> getFocusedItemsFromCurrentJob() {
        return CommonUtils.getFocusedItemsFromCurrentJob();
    }

    @Override
    public void updateContext(List<IFocusedItem> focusedItems) {
        FocusedItems newFocusedItems = new FocusedItems(focusedItems);
        // When the automatic items match the current ones, nothing changes: the widget is not
        // refreshed and the manual items stay in place.
        if (newFocusedItems.isSameAutomaticalItemsWith(this.focusedItems)) {
            return;
        }
        // Manual items survive a context change: they are copied from the previous set into the
        // new one before the swap.
        newFocusedItems.copyManualItemsFrom(this.focusedItems);

        this.focusedItems = newFocusedItems;

        QlikAnswerWidget.updateContext(this.focusedItems);
    }

    @Override
    public void showMessage(String id, String title, String message) {
        QlikAnswerView inst = QlikAnswerView.getInst();
        // When the view is not open, the message is dropped.
        if (inst != null) {
            inst.showMessage(id, title, message);
        }
    }

    @Override
    public Composite createQlikAnswerWidget(Composite panel, boolean showBrand, SuggestionGroup group, String agentId,
            Map<String, Object> additionalRuntimeDatas, IContextProvider contextProvider) {
        QlikAnswerWidget widget = new QlikAnswerWidget(panel, SWT.NONE, agentId, contextProvider, additionalRuntimeDatas);
        // Only ever hides the brand; with showBrand true, the widget keeps its own setting.
        if (!showBrand) {
            widget.setStartViewBrandVisibility(false);
        }
        if (group != null) {
            widget.updateStartViewSuggestions(group.name());
        }
        return widget;
    }

    @Override
    public void showChatbot(ChatbotAssistantQuestion question, boolean waitForStartingResult) throws Throwable {
        // A one-slot array lets the UI-thread lambda hand a failure back to the caller, because a
        // lambda cannot assign a local variable.
        final Throwable[] ex = new Throwable[1];
        Runnable process = () -> {
            IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

            try {
                activePage.showView("org.talend.studio.ai.assistant.view.QlikAnswerView");

                // A null question only shows the view; checkQCSLLMGatewayToken uses it this way.
                if (question != null) {
                    QlikAnswerView inst = QlikAnswerView.getInst();
                    if (inst != null) {
                        inst.startNewChat(question);
                    }
                }
            } catch (OperationCanceledException | InterruptedException e) {
                ex[0] = e;
            } catch (Throwable e) {
                ex[0] = e;
                ExceptionHandler.process(e);
            }
        };

        // Only syncExec waits for the lambda, so only this branch can rethrow a captured failure;
        // with asyncExec a failure is handled only inside the lambda.
        if (waitForStartingResult) {
            Display.getDefault().syncExec(process);
            if (ex[0] != null) {
                throw ex[0];
            }
        } else {
            Display.getDefault().asyncExec(process);
        }
    }

    @Override
    public IContextActionProvider createFileBrowserContextProvider() {
        return new FileBrowserContextActionProvider();
    }

    @Override
    public IContextActionProvider createFolderBrowserContextProvider() {
        return new FolderBrowserContextActionProvider();
    }

    /**
     * The extension loader fills a new configuration on the first call. If setupLoaders throws,
     * the field stays null and the next call tries again.
     */
    public AssistantGlobalConfiguration getGlobalConfig() throws Throwable {
        if (globalConfig == null) {
            AssistantGlobalConfiguration config = new AssistantGlobalConfiguration();
            AssistantExtensionLoader extensionLoader = new AssistantExtensionLoader();
            extensionLoader.setupLoaders(config);
            globalConfig = config;
        }
        return globalConfig;
    }

    public static AiAssistantService get() {
        // Works only while this class is the registered implementation, because it casts the
        // registered service instance.
        return (AiAssistantService) IAiAssistantService.get().get();
    }

    /**
     * Runs the questions in list order on the calling thread. The monitor is checked only between
     * questions, so cancelling does not interrupt a question that is already running.
     */
    private static void processQuestions(IProgressMonitor monitor, List<IAssistantQuestion> questions)
            throws InvocationTargetException {
        for (IAssistantQuestion question : questions) {
            // Cancellation stops the remaining questions by throwing out of the loop.
            if (monitor != null && monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            // The task name is the label, an underscore, and the millisecond clock, e.g. label
            // "Fix" gives "Fix_" followed by the current millis.
            DefaultAssistantTask defaultAssistantTask = new DefaultAssistantTask(question.getLabel() + "_"
                    + String.valueOf(System.currentTimeMillis()), null);

            Supplier<Object> builtinAnswer = question.getBuiltinAnswer();
            // A built-in answer skips assistant creation and telemetry. Its errors go to onError
            // and are not rethrown, so later questions still run.
            if (builtinAnswer != null) {
                try {
                    Object answer = builtinAnswer.get();
                    // Callbacks fire only while the task is not aborted; this holds for both
                    // answers and errors.
                    if (!defaultAssistantTask.isAborted()) {
                        question.onAnswer(answer);
                    }
                } catch (Throwable e) {
                    if (!defaultAssistantTask.isAborted()) {
                        question.onError(e);
                    }
                }
            } else {
                IAssistant questionAssistant = null;
                try {
                    Map<String, Object> additionalInjectableDatas = question.getAdditionalInjectableDatas();

                    // Each question gets a new assistant under a random id, so questions share no
                    // conversation state.
                    questionAssistant = Assistants.get().createAssistant(UUID.randomUUID().toString(), question.getAssistantId(),
                            defaultAssistantTask, additionalInjectableDatas);

                    // Telemetry failures are caught and reported here, so they never stop the
                    // question from being answered.
                    try {
                        // telemetry

                        String userPrompt = question.getQuestion();
                        // The prompt falls back to the label and then to "N/A", e.g. a blank
                        // question with label "Explain" tracks "Explain".
                        if (StringUtils.isBlank(userPrompt)) {
                            userPrompt = question.getLabel();
                        }
                        if (StringUtils.isBlank(userPrompt)) {
                            userPrompt = "N/A";
                        }

                        String entryPoint = "ai_button";
                        String entryPointDescription = question.getLabel();
                        // The description is label_assistantId when both are present, the id alone
                        // when the label is blank, and the label alone when the id is blank, e.g.
                        // "Explain" and "sql" give "Explain_sql".
                        if (StringUtils.isBlank(entryPointDescription)) {
                            entryPointDescription = question.getAssistantId();
                        } else if (StringUtils.isNotBlank(question.getAssistantId())) {
                            entryPointDescription = entryPointDescription + "_" + question.getAssistantId();
                        }
                        AiPendoTracker.trackPromptSubmitted(defaultAssistantTask.getAssistantId(), userPrompt, userPrompt, null,
                                null, "", entryPoint, entryPointDescription);
                    } catch (Throwable pt) {
                        ExceptionHandler.process(pt);
                    }

                    String answer = null;
                    defaultAssistantTask.setFinishResponse(false);
                    // A manual assistant receives the question's parameter map; any other
                    // assistant receives the question text.
                    if (questionAssistant instanceof IManualAssistant) {
                        IManualAssistant manualAssistant = (IManualAssistant) questionAssistant;
                        Map<String, Object> manualParams = question.getParameters();
                        answer = manualAssistant.handleQuestion(manualParams);
                    } else {
                        answer = questionAssistant.handleQuestion(question.getQuestion());
                    }

                    // telemetry
                    try {
                        // A null answer is tracked as empty text.
                        String responseText = answer != null ? String.valueOf(answer) : "";
                        AiPendoTracker.trackResponseCompleted(defaultAssistantTask.getAssistantId(), "success", 0, 0,
                                responseText, defaultAssistantTask.getExecutingTools(), null);
                    } catch (Throwable pt) {
                        ExceptionHandler.process(pt);
                    }
                    // onAnswer runs only after the completion telemetry, so a slow tracker delays
                    // the callback.
                    if (!defaultAssistantTask.isAborted()) {
                        question.onAnswer(answer);
                    }
                } catch (Throwable e) {
                    if (!defaultAssistantTask.isAborted()) {
                        // The user message is framed by dashed lines. The anonymous exception's
                        // toString returns only that message, so displays show the framed text
                        // without the exception class name.
                        String userErrorMessage = defaultAssistantTask.resolveUserErrorMessage(e);
                        question.onError(new Exception("---------------------------\n%s\n---------------------------\n"
                                .formatted(userErrorMessage), e) {
                            @Override
                            public String toString() {
                                return getLocalizedMessage();
                            }
                        });
                        try {
                            AiPendoTracker.trackRequestAborted(defaultAssistantTask.getAssistantId(), "exception");
                        } catch (Throwable pt) {
                            ExceptionHandler.process(pt);
                        }
                        // Rethrowing ends the loop, so questions after a failed one are not
                        // processed. For an aborted task the error is swallowed instead and the
                        // loop continues.
                        throw new InvocationTargetException(e);
                    }
                } finally {
                    // The assistant is disposed whether the question succeeded, failed or was
                    // aborted.
                    if (questionAssistant != null) {
                        questionAssistant.dispose();
                    }
                }
            }
        }
    }

    @Override
    public void processQuestions(List<IAssistantQuestion> questions) {
        // If even one question asks for progress, the whole batch runs under the dialog.
        final boolean showProgress = questions.stream().anyMatch(IAssistantQuestion::showProgress);
        if (showProgress) {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
            try {
                // The runnable runs forked and can be cancelled, and run returns only after it
                // ends.
                dialog.run(true, true, new IRunnableWithProgress() {

                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        // IProgressMonitor.UNKNOWN gives an indeterminate progress bar.
                        monitor.beginTask("Processing assistant questions...", IProgressMonitor.UNKNOWN);

                        processQuestions(monitor, questions);
                    }
                });
            } catch (Throwable e) {
                // Worker exceptions, including the wrapped question failure, are reported here and
                // not passed on to the caller.
                ExceptionHandler.process(e);
            }
        } else {
            try {
                // Without a dialog, the questions run on the calling thread with a monitor that is
                // never cancelled.
                processQuestions(new NullProgressMonitor(), questions);
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }

    }

    @Override
    public IPreference getPreference() {
        // Each call creates a new preference object, and every query reads the preference store
        // again.
        return new IPreference() {

            @Override
            public boolean isExportChatData(boolean refresh) {
                boolean export = CommonAiPreferences.get().isExportLogWithChatData();
                // When export is on and a refresh is asked for, the open view's current assistant
                // is stored to history first. A storage failure is reported, and the flag is still
                // returned.
                if (export && refresh) {
                    QlikAnswerView inst = QlikAnswerView.getInst();
                    IAssistant curAssistant = inst != null ? inst.getCurAssistant() : null;
                    if (curAssistant != null) {
                        try {
                            HistoryManager.getInst().store(curAssistant);
                        } catch (Exception e) {
                            ExceptionHandler.process(e);
                        }
                    }
                }
                return export;
            }
        };
    }

    @Override
    public boolean checkQCSLLMGatewayToken(boolean inChatView) {
        // A valid token returns true without showing any UI.
        if (QlikLLMInfoProvider.isQCSLLMGatewayTokenValid()) {
            return true;
        } else {
            // Outside the chat view, the user is told to sign in and the chat view is opened later
            // on the UI thread; inside the view, nothing is shown.
            if (!inChatView) {
                MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                        Messages.getString("AiAssistantService.title.signInRequired"), //$NON-NLS-1$
                        Messages.getString("AiAssistantService.msg.signInRequired")); //$NON-NLS-1$
                try {
                    this.showChatbot(null, false);
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }
            }

            return false;
        }
    }

    @Override
    public boolean isAIAssistantPreviewEnabled() {
        // Reads the cached preview status, so this is true only after getAIFeaturePreviewStatus
        // has fetched ENABLED.
        return QlikLLMInfoProvider.isAIAssistantPreviewEnabled();
    }

    @Override
    public boolean isAIAssistantAvailable() {
        return QlikLLMInfoProvider.isQCSLLMGatewayEnabled();
    }

    @Override
    public boolean isAIAssistantGAEnabled() {
        // Delegates to a check that returns false unconditionally.
        return QlikLLMInfoProvider.isAIAssistantGAEnabled();
    }

}
