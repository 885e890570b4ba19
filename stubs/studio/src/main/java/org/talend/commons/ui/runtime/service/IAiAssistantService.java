// Stand-in for the studio host: the studio's service interface of the AI assistant and the context types it exchanges.
package org.talend.commons.ui.runtime.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.talend.commons.ui.runtime.ai.ChatbotAssistantQuestion;

/**
 * The AI assistant as the host sees it. The plug-in that implements it registers its implementation as an OSGi
 * service under this interface; {@link #get()} finds it.
 */
public interface IAiAssistantService {

    /**
     * The registered service: the highest ranked OSGi service registered under this interface. Empty when none is
     * registered or when running outside an OSGi framework.
     */
    static Optional<IAiAssistantService> get() {
        Bundle bundle = FrameworkUtil.getBundle(IAiAssistantService.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            return Optional.empty();
        }
        ServiceReference<IAiAssistantService> reference = context.getServiceReference(IAiAssistantService.class);
        if (reference == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(context.getService(reference));
    }

    /**
     * The items the assistant currently focuses on (the implementation gives its own type).
     */
    Object getFocusedItems();

    List<IFocusedItem> getFocusedItemsFromCurrentJob();

    void updateContext(List<IFocusedItem> focusedItems);

    void showMessage(String id, String title, String message);

    Composite createQlikAnswerWidget(Composite panel, boolean showBrand, SuggestionGroup group, String agentId,
            Map<String, Object> additionalRuntimeDatas, IContextProvider contextProvider);

    /**
     * Opens the chat view, then asks the question when one is given.
     */
    void showChatbot(ChatbotAssistantQuestion question, boolean waitForStartingResult) throws Throwable;

    IContextActionProvider createFileBrowserContextProvider();

    IContextActionProvider createFolderBrowserContextProvider();

    void processQuestions(List<IAssistantQuestion> questions);

    IPreference getPreference();

    boolean checkQCSLLMGatewayToken(boolean inChatView);

    boolean isAIAssistantPreviewEnabled();

    boolean isAIAssistantAvailable();

    boolean isAIAssistantGAEnabled();

    /**
     * Groups of start suggestions shown by the chat widget.
     */
    enum SuggestionGroup {
        JOB
    }

    /**
     * Preferences of the assistant that other plug-ins read.
     */
    interface IPreference {

        /**
         * Whether the chat data goes with exported logs; with refresh, the current chat is stored first.
         */
        boolean isExportChatData(boolean refresh);
    }

    /**
     * A question asked to an assistant without the chat view.
     */
    interface IAssistantQuestion {

        String getAssistantId();

        String getLabel();

        String getQuestion();

        /**
         * An answer given without any assistant, or null to ask the assistant.
         */
        Supplier<Object> getBuiltinAnswer();

        /**
         * Parameters given to a manual assistant.
         */
        Map<String, Object> getParameters();

        /**
         * Data injected into the assistant's runtime.
         */
        Map<String, Object> getAdditionalInjectableDatas();

        boolean showProgress();

        void onAnswer(Object answer);

        void onError(Throwable e);
    }

    /**
     * A question whose text is completed by inputs the user types.
     */
    interface IAssistantQuestionWithInputs extends IAssistantQuestion {

        /**
         * Input name to prompt shown to the user, in display order.
         */
        LinkedHashMap<String, String> getInputPrompts();

        void setInputValue(String name, String value);

        boolean isAllInputsEmpty();
    }

    /**
     * Handles the shell that hosts an assistant.
     */
    interface IAssistantShellHandler {

        void deattach();
    }

    /**
     * An object that can be put into the assistant's context.
     */
    interface IContextObject {
    }

    /**
     * A variable offered as context.
     */
    interface IContextVariable extends IContextObject {

        String getVariableName();

        String getVariableValue();

        String getIconPath();
    }

    /**
     * An item the assistant focuses on: its label and image for the user, its prompt for the model.
     */
    interface IFocusedItem extends IContextObject {

        /**
         * Kinds of focused items.
         */
        enum Types {
            LocalFile,
            LocalFolder,
            RepositoryItem,
            Process,
            JobEditorVisibleArea,
            ProcessSubjob,
            ProcessNode,
            ProcessConnection,
            ProcessNote
        }

        /**
         * Keys of the focused object's map.
         */
        enum Keys {
            id,
            label,
            type,
            projectLabel,
            component
        }

        String getLabel();

        String getImagePath();

        boolean isShow();

        String getContextPrompt();

        Types getObjectType();

        Map<Keys, Object> getFocusedObject();
    }

    /**
     * A plain focused item. Two items are equal when their object, type, label, prompt and visibility are.
     */
    class FocusedItem implements IFocusedItem {

        private final Map<Keys, Object> focusedObject;

        private final Types objectType;

        private final String imagePath;

        private final String label;

        private final String contextPrompt;

        private boolean show = true;

        public FocusedItem(Map<Keys, Object> focusedObject, Types objectType, String imagePath, String label,
                String contextPrompt) {
            this.focusedObject = focusedObject;
            this.objectType = objectType;
            this.imagePath = imagePath;
            this.label = label;
            this.contextPrompt = contextPrompt;
        }

        @Override
        public Map<Keys, Object> getFocusedObject() {
            return focusedObject;
        }

        @Override
        public Types getObjectType() {
            return objectType;
        }

        @Override
        public String getImagePath() {
            return imagePath;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getContextPrompt() {
            return contextPrompt;
        }

        @Override
        public boolean isShow() {
            return show;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        @Override
        public int hashCode() {
            return Objects.hash(focusedObject, objectType, label, contextPrompt, show);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FocusedItem)) {
                return false;
            }
            FocusedItem other = (FocusedItem) obj;
            return Objects.equals(focusedObject, other.focusedObject) && objectType == other.objectType
                    && Objects.equals(label, other.label) && Objects.equals(contextPrompt, other.contextPrompt)
                    && show == other.show;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Receives the results of a context search. A provider pushes pages of results and finishes the search; it stops
     * when the search is aborted.
     */
    interface IContextRefresher {

        boolean isAborted();

        /**
         * Replaces the results shown so far.
         */
        default void updateResult(List<IContextObject> results) {
        }

        /**
         * Pushes a page of results.
         */
        default void pushResults(List<IContextObject> results) {
            updateResult(results);
        }

        /**
         * Ends the search.
         */
        default void finish() {
        }

        /**
         * Pushes the last page of results, then ends the search.
         */
        default void finish(List<IContextObject> results) {
            pushResults(results);
            finish();
        }
    }

    /**
     * Offers context objects that the user searches for in the chat view.
     */
    interface IContextItemProvider {

        String getMenuLabel();

        /**
         * Called when the user opens this provider's list.
         */
        void onOpeningView();

        /**
         * Called when the user closes this provider's list.
         */
        void onClosingView();

        /**
         * Searches the objects whose label contains the filter (case ignored), skipping the first offset matches and
         * giving at most limit of them to the refresher.
         */
        void searchContextItems(IContextRefresher refresher, String filter, int offset, int limit);
    }

    /**
     * A context item provider that walks its items key by key.
     */
    abstract class AbsContextItemProvider implements IContextItemProvider {

        private final String menuLabel;

        protected AbsContextItemProvider(String menuLabel) {
            this.menuLabel = menuLabel;
        }

        @Override
        public String getMenuLabel() {
            return menuLabel;
        }

        @Override
        public void onOpeningView() {
            handleOpeningView();
        }

        @Override
        public void onClosingView() {
            handleClosingView();
        }

        @Override
        public void searchContextItems(IContextRefresher refresher, String filter, int offset, int limit) {
            String lowerFilter = filter == null ? "" : filter.trim().toLowerCase();
            List<IContextObject> results = new ArrayList<>();
            int matched = 0;
            for (Object key : getKeys()) {
                for (Object item : retrieveItems(key)) {
                    if (refresher.isAborted()) {
                        return;
                    }
                    String label = getItemLabel(item);
                    if (!lowerFilter.isEmpty() && (label == null || !label.toLowerCase().contains(lowerFilter))) {
                        continue;
                    }
                    if (matched++ < offset) {
                        continue;
                    }
                    IContextObject contextObject = createContextObject(item);
                    if (contextObject != null) {
                        results.add(contextObject);
                    }
                    if (limit > 0 && results.size() >= limit) {
                        refresher.finish(results);
                        return;
                    }
                }
            }
            refresher.finish(results);
        }

        protected abstract IContextObject createContextObject(Object item);

        protected abstract void handleOpeningView();

        protected abstract void handleClosingView();

        /**
         * The keys that group the items, in search order.
         */
        protected abstract List<Object> getKeys();

        /**
         * The items of a key.
         */
        protected abstract List<Object> retrieveItems(Object key);

        /**
         * The label the filter is matched against.
         */
        protected abstract String getItemLabel(Object item);
    }

    /**
     * An action that adds focused items to the context (e.g. by browsing for files).
     */
    interface IContextActionProvider {

        String getMenuLabel();

        List<IFocusedItem> invoke();
    }

    /**
     * The context sources of a chat widget.
     */
    interface IContextProvider {

        List<IContextItemProvider> getItemProviders();

        List<IContextItemProvider> getVariableProviders();

        List<IContextActionProvider> getActionProviders();

        /**
         * Called when the chat widget is disposed.
         */
        void onDispose();
    }

    /**
     * A context provider put together with its builder.
     */
    class ContextProvider implements IContextProvider {

        private final List<IContextItemProvider> itemProviders = new ArrayList<>();

        private final List<IContextItemProvider> variableProviders = new ArrayList<>();

        private final List<IContextActionProvider> actionProviders = new ArrayList<>();

        private Runnable disposer;

        private ContextProvider() {
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public List<IContextItemProvider> getItemProviders() {
            return Collections.unmodifiableList(itemProviders);
        }

        @Override
        public List<IContextItemProvider> getVariableProviders() {
            return Collections.unmodifiableList(variableProviders);
        }

        @Override
        public List<IContextActionProvider> getActionProviders() {
            return Collections.unmodifiableList(actionProviders);
        }

        @Override
        public void onDispose() {
            if (disposer != null) {
                disposer.run();
            }
        }

        /**
         * Builds a {@link ContextProvider}.
         */
        public static class Builder {

            private final ContextProvider provider = new ContextProvider();

            public Builder addActionProvider(IContextActionProvider actionProvider) {
                provider.actionProviders.add(actionProvider);
                return this;
            }

            public Builder onDispose(Runnable disposer) {
                provider.disposer = disposer;
                return this;
            }

            public IContextProvider build() {
                return provider;
            }
        }
    }
}
