/*
 * Hosts the browser-based chat page in an SWT composite and connects it to assistant, history,
 * context-search and review services. The page calls the studio_* functions registered in
 * registerStudioFunc, and results and events go back through ui_* calls on the browser widget.
 * Each widget owns at most one live assistant and one modification session, and these are replaced
 * when the page switches conversations or starts a new one. Chat, delete and title work runs on
 * new threads, and context searches run on a daemon pool. Every search carries a request sequence
 * number, so results from superseded or cancelled searches are dropped. A static list of live
 * widgets lets focused-item changes reach every open page.
 */
package org.talend.studio.ai.assistant.view;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.framework.Bundle;
import org.talend.commons.exception.CommonExceptionHandler;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.ai.ChatbotAssistantQuestion;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextActionProvider;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextItemProvider;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextObject;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextProvider;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextRefresher;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextVariable;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.core.service.ICloudSignOnService;
import org.talend.repository.ProjectManager;
import org.talend.signon.util.listener.LoginEventListener;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.api.assistant.Assistants;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.api.assistant.IManualAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.DefaultAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.IAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.IBrowserUiHandler;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.ModificationDetailsReview;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.IAssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.IFocusedItems;
import org.talend.studio.ai.assistant.extension.model.IModelConnection;
import org.talend.studio.ai.assistant.extension.model.ModificationDetails;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.history.HistoryManager;
import org.talend.studio.ai.assistant.history.model.AssistantStorage;
import org.talend.studio.ai.assistant.history.model.DisplayedMessage;
import org.talend.studio.ai.assistant.history.model.ModificationsReview;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.llm.StudioClarificationMessage;
import org.talend.studio.ai.assistant.pendo.AiPendoTracker;
import org.talend.studio.ai.assistant.pref.AiAssistantPrefPage;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;
import org.talend.studio.ai.assistant.service.AIPreviewStatus;
import org.talend.studio.ai.assistant.service.AiAssistantService;
import org.talend.studio.ai.assistant.service.FocusedItems;
import org.talend.studio.ai.assistant.service.QlikLLMInfoProvider;
import org.talend.studio.ai.assistant.util.VariableMarkers;

/**
 * Each instance is one chat page with its own browser widget, agent id, current assistant,
 * modification session, manual context items and pending permission requests.
 */
public class QlikAnswerWidget extends Composite {

    /**
     * A context entry whose "source" equals this value is resolved from providerContextItemCache
     * instead of from the automatically focused items.
     */
    private static final String CONTEXT_PROVIDER = "contextProvider";

    private StudioBrowserWidget widget;

    /**
     * Static list shared by all instances. The constructor adds each widget and the dispose
     * listener removes it. updateContext iterates it to push focused-item changes to every open
     * page.
     */
    private static final List<QlikAnswerWidget> registeredWidgets = new LinkedList<>();

    /**
     * Passed to Assistants.createAssistant and used as the key for all HistoryManager calls.
     * doChat also drops it from the recommended agents.
     */
    private final String agentId;

    /**
     * getAssistant replaces it when the requested id differs or the current one is disposed.
     * resetAssistant sets it to null.
     */
    private IAssistant assistant;

    /**
     * The session whose modifications the page reviews, keeps or reverts. It is set by
     * showModificationReviewOnUI and by restoreChat when another conversation is restored, and
     * disposed on reset and on widget disposal.
     */
    private AssistantTaskSession assistantTaskSession;

    /**
     * Passed unchanged to every assistant created in getAssistant.
     */
    private final Map<String, Object> additionalRuntimeDatas;

    /**
     * Handed to the sign-on service when the page asks for an SSO login.
     */
    private LoginEventListener loginEventListener;

    /**
     * Chooses the window mode sent to the page: 0 in the chat view, 1 otherwise.
     */
    private boolean inChatView = false;

    /**
     * May be null. In that case every provider registration map is empty and
     * studio_getContextConfig reports the feature disabled.
     */
    private IContextProvider contextProvider;
    /**
     * Maps item ids to items returned by provider searches or action providers, so later page
     * calls that carry only an id can resolve the item. Search threads write to it concurrently,
     * and resetAssistant clears it.
     */
    private final Map<String, IFocusedItem> providerContextItemCache = new ConcurrentHashMap<>();

    private static final String CONTEXT_TYPE_ITEMS = "items";
    private static final String CONTEXT_TYPE_VARIABLES = "variables";
    private static final String CONTEXT_TYPE_ACTION = "action";
    /**
     * Default page size. Providers are asked for one result more than the page size so that the
     * extra result shows that another page exists.
     */
    private static final int CONTEXT_SEARCH_PAGE_LIMIT = 50;
    /**
     * Guards openedContextProviderId and contextProviderDisposed, so open, close and dispose
     * callbacks on a provider run one at a time and in a consistent state.
     */
    private final Object contextLifecycleLock = new Object();
    /**
     * Id such as "items-0" of the provider whose view is currently open, or null when none is
     * open.
     */
    private String openedContextProviderId;
    /**
     * Once true, no further open, close or dispose callbacks reach the provider.
     */
    private boolean contextProviderDisposed;

    /**
     * A synchronized LinkedHashMap keeps items in the order they were added. Code that iterates it
     * or copies it in bulk holds the map's own lock, because the synchronized wrapper only covers
     * single operations.
     */
    private Map<String, IFocusedItem> manualItemsMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private String lastMessageSentTime;

    /**
     * Start of the period reported in the note added when modifications are kept or reverted.
     * doChat sets it to the send time when it is blank, and acceptModificationSession clears it.
     */
    private String lastModificationMadeTime;

    /**
     * Gives an abbreviated weekday followed by the date and a 24-hour time. getTime pairs it with
     * Locale.ENGLISH so day names don't depend on the user's locale.
     */
    private static final String TIME_PATTERN = "EEE, yyyy-MM-dd HH:mm:ss";

    /**
     * Maps a permission request id to the semaphore its requesting thread is blocked on. An answer
     * from the page, a reset or disposal releases it.
     */
    private Map<String, Semaphore> permissionLocks = new ConcurrentHashMap<>();

    /**
     * Pairs an item or variable provider with its generated id, such as "variables-1", and its
     * type, so the page can address it by id.
     */
    private static final class ContextProviderRegistration {
        private final String providerId;
        private final String type;
        private final IContextItemProvider provider;

        private ContextProviderRegistration(String providerId, String type, IContextItemProvider provider) {
            this.providerId = providerId;
            this.type = type;
            this.provider = provider;
        }
    }

    /**
     * Pairs an action provider with its generated id, such as "action-0".
     */
    private static final class ContextActionRegistration {
        private final String providerId;
        private final IContextActionProvider provider;

        private ContextActionRegistration(String providerId, IContextActionProvider provider) {
            this.providerId = providerId;
            this.provider = provider;
        }
    }

    /**
     * Cached pool of daemon threads, so searches never keep the JVM alive. onDispose calls
     * shutdownNow, and any later submit raises RejectedExecutionException, which runContextSearch
     * absorbs.
     */
    private final ExecutorService contextSearchExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "qa-context-search");
        t.setDaemon(true);
        return t;
    });
    /**
     * Highest search sequence number issued so far. Long.MIN_VALUE means none, and it only ever
     * grows.
     */
    private final AtomicLong latestContextSearchSeq = new AtomicLong(Long.MIN_VALUE);
    /**
     * The value of latestContextSearchSeq at the last cancel. Every search whose sequence number
     * is at or below it counts as aborted.
     */
    private final AtomicLong cancelledContextSearchSeq = new AtomicLong(Long.MIN_VALUE);
    /**
     * Futures of searches that have not finished, keyed by sequence number, so a cancel can
     * interrupt them.
     */
    private final Map<Long, Future<?>> runningContextSearches = new ConcurrentHashMap<>();

    /**
     * Convenience constructor for use outside the chat view; it delegates with inChatView false.
     */
    public QlikAnswerWidget(Composite parent, int style, String agentId, IContextProvider contextProvider,
            Map<String, Object> additionalRuntimeDatas) {
        this(parent, style, agentId, additionalRuntimeDatas, contextProvider, false);
    }

    /**
     * Builds the browser UI, registers the widget in the static list, and on disposal removes it
     * and releases its resources through onDispose.
     */
    public QlikAnswerWidget(Composite parent, int style, String agentId, Map<String, Object> additionalRuntimeDatas,
            IContextProvider contextProvider, boolean inChatView) {
        super(parent, style);
        this.agentId = agentId;
        this.contextProvider = contextProvider;
        this.additionalRuntimeDatas = additionalRuntimeDatas;
        setLayout(new FormLayout());

        // The listener captures the sign-on connection bean as it is at construction time.
        loginEventListener = new LLMGatewayLoginEventListener(ICloudSignOnService.get().getConnectionBean(), this);
        this.inChatView = inChatView;

        init(this);
        // Registration happens after the browser exists, so updateContext never reaches a widget
        // whose browser is still missing.
        registeredWidgets.add(this);
        addDisposeListener((e) -> {
            registeredWidgets.remove(this);
            onDispose();
        });
    }

    private void init(Composite panel) {
        initUI(panel);
    }

    /**
     * Lays the browser over the whole panel through 0% and 100% form attachments, loads the
     * bundled chat page and starts the token check.
     */
    private void initUI(Composite panel) {
        FormData fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        fd.top = new FormAttachment(0);
        fd.bottom = new FormAttachment(100);
        widget = new StudioBrowserWidget(panel, SWT.NONE);
        widget.setI18nPrefix("QlikAnswer.main.");
        // The studio functions are registered before the page URL is set, so they already exist
        // when the page starts calling them.
        registerStudioFunc(widget);
        widget.setLayoutData(fd);

        Bundle bundle = Platform.getBundle("org.talend.studio.ai.assistant");

        // FileLocator.toFileURL gives a file-system location for the bundle entry, and the
        // canonical file URI is what the browser loads.
        URL chatHtmlEntry = bundle.getEntry("resources/chatview/qlik_answer/page/main/index.html");
        try {
            String chatViewHtmlPath = FileLocator.toFileURL(chatHtmlEntry).getPath();
            String chatViewHtmlUri = new File(chatViewHtmlPath).getCanonicalFile().toURI().toString();

            widget.setBrowserUrl(chatViewHtmlUri);
        } catch (Throwable e) {
            CommonExceptionHandler.process(e);
        }

        setWindowMode(inChatView ? 0 : 1);
        // The page shows the logged-out state until the background check below reports the real
        // status.
        setQCSTokenStatus(false);
        // The token check runs as an Eclipse Job off the UI thread. Its result is applied through
        // asyncExec on the UI thread, followed by the preview status message.
        Job job = new Job("Checking QCS token") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                boolean valid = hasValidToken();
                Display.getDefault().asyncExec(() -> {
                    setQCSTokenStatus(valid);
                    checkSystemMessage();
                });
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }

    /**
     * A token counts as present when the system property is set or the connection bean holds a
     * gateway token. Only presence is checked here; the token's content is not examined.
     */
    private boolean hasValidToken() {
        if (System.getProperty("qlik.llmgateway.token") != null) {
            return true;
        }
        if (ICloudSignOnService.get().getConnectionBean() != null
                && ICloudSignOnService.get().getConnectionBean().getQcsLLMGatewayToken() != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds the payload once and sends it to every live widget. A failure in one widget is logged
     * and does not stop the others, and disposed widgets are skipped.
     */
    public static void updateContext(FocusedItems items) {
        try {
            Map<String, Object> args = buildAutomaticallyFocusedItemsForUI(items);

            for (QlikAnswerWidget qaWidget : registeredWidgets) {
                try {
                    if (qaWidget.widget.isDisposed()) {
                        continue;
                    }
                    qaWidget.widget.callUiFunction("ui_update_focusedItems", args);
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Payload shape: {"focusedItems": [{id, label, imagePath, isShow}, ...]}, in the map's
     * iteration order. Ids already seen are skipped, so each id appears once.
     */
    private static Map<String, Object> buildAutomaticallyFocusedItemsForUI(FocusedItems items) {
        Map<String, Object> args = new HashMap<>();
        List<Object> itemList = new ArrayList<>();
        args.put("focusedItems", itemList);
        Set<String> seenStableIds = new HashSet<>();
        items.getAutomaticalItemsMap().forEach((id, item) -> {
            if (!seenStableIds.add(id)) {
                return;
            }
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("id", id);
            itemMap.put("label", item.getLabel());
            itemMap.put("imagePath", item.getImagePath());
            itemMap.put("isShow", item.isShow());
            itemList.add(itemMap);
        });
        return args;
    }

    /**
     * Stores the current conversation first, unless a task is still working, so the returned
     * history includes it. The args are not read, and any failure returns null.
     */
    private Object retrieveHistory(Map args) {
        saveHistory(true);
        try {
            return HistoryManager.getInst().getHistory(agentId);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Defaults are 100 entries, no cursor and no keyword. Numbers are taken as they are and other
     * values are parsed as text. For example, limit "20" gives 20, and a blank beforeTime leaves
     * the cursor null. Any parse or lookup failure returns an empty page with hasMore false.
     */
    private Object retrieveHistoryPage(Map args) {
        saveHistory(true);
        int limit = 100;
        Long beforeTime = null;
        String keyword = null;
        try {
            if (args != null) {
                Object limitValue = args.get("limit");
                if (limitValue instanceof Number) {
                    limit = ((Number) limitValue).intValue();
                } else if (limitValue != null) {
                    limit = Integer.parseInt(String.valueOf(limitValue));
                }
                Object beforeTimeValue = args.get("beforeTime");
                if (beforeTimeValue instanceof Number) {
                    beforeTime = ((Number) beforeTimeValue).longValue();
                } else if (beforeTimeValue != null && StringUtils.isNotBlank(String.valueOf(beforeTimeValue))) {
                    beforeTime = Long.parseLong(String.valueOf(beforeTimeValue));
                }
                Object keywordValue = args.get("keyword");
                if (keywordValue != null) {
                    keyword = String.valueOf(keywordValue);
                }
            }
            return HistoryManager.getInst().getHistoryPage(agentId, limit, beforeTime, keyword);
        } catch (Throwable e) {
            Map<String, Object> fallback = new LinkedHashMap<>();
            fallback.put("history", new LinkedHashMap<>());
            fallback.put("hasMore", false);
            fallback.put("nextCursor", null);
            return fallback;
        }
    }

    /**
     * If the stored conversation is the live one, only {"type":"current"} is returned and nothing
     * changes. Otherwise an assistant is obtained for the stored id, loaded from storage, and its
     * id, title and displayed messages are returned.
     */
    private Object restoreChat(Map args) throws Throwable {
        String id = String.valueOf(args.get("id"));
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("id is blank");
        }
        IAssistant oldAssistant = assistant;
        Map restoredData = new HashMap<>();
        AssistantStorage restoredStorage = HistoryManager.getInst().restore(agentId, id);
        if (oldAssistant != null && StringUtils.equals(oldAssistant.getId(), restoredStorage.getId())) {
            restoredData.put("type", "current");
        } else {
            IAssistant restoredAssistant = getAssistant(restoredStorage.getId());
            restoredAssistant.restore(restoredStorage);
            AssistantRuntimeConfiguration runtimeConfig = (AssistantRuntimeConfiguration) restoredAssistant.getRuntimeConfig();
            StudioChatMemoryProvider chatMemoryProvider = runtimeConfig.getChatMemoryProvider();
            List<DisplayedMessage> displayedMessages = chatMemoryProvider.getDisplayedMessages(runtimeConfig);

            restoredData.put("id", restoredAssistant.getId());
            String title = restoredStorage.getTitle();
            if (StringUtils.isBlank(title)) {
                // Conversations stored without a title show the localized new-conversation label.
                title = Messages.getString("QlikAnswerWidget.newConversation");
            }
            restoredData.put("title", title);
            restoredData.put("messages", displayedMessages);
            if (oldAssistant != null) {
                oldAssistant.dispose();
            }
            // The restored configuration's session becomes the widget's session, so review and
            // compare calls act on the restored conversation.
            assistantTaskSession = runtimeConfig.getAssistantTaskSession();
        }
        return restoredData;
    }

    /**
     * Returns true when either the stored history or the live conversation was renamed. The title
     * is trimmed first, so " Sales " is stored as "Sales". Blank ids or titles and any failure
     * return false.
     */
    private Object renameHistory(Map args) {
        try {
            String id = args.get("id") == null ? null : String.valueOf(args.get("id"));
            String title = args.get("title") == null ? null : String.valueOf(args.get("title"));
            if (StringUtils.isBlank(id) || StringUtils.isBlank(title)) {
                return false;
            }
            String trimmedTitle = title.trim();
            boolean renamedHistory = HistoryManager.getInst().renameHistory(agentId, id, trimmedTitle);
            boolean renamedCurrentSession = false;
            if (assistant != null && StringUtils.equals(assistant.getId(), id)) {
                IAssistantRuntimeConfiguration runtimeConfig = assistant.getRuntimeConfig();
                if (runtimeConfig != null) {
                    runtimeConfig.setTitle(trimmedTitle);
                    renamedCurrentSession = true;
                }
            }
            return renamedHistory || renamedCurrentSession;
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return false;
        }
    }

    /**
     * Runs on a new thread so the page call returns null immediately. The outcome arrives later
     * through ui_deleteHistoryItem.
     */
    private Object deleteHistory(Map args) {
        new Thread(() -> doDeleteHistory(args)).start();
        return null;
    }

    private Object doDeleteHistory(Map args) {
        try {
            String id = args.get("id") == null ? null : String.valueOf(args.get("id"));
            if (StringUtils.isBlank(id)) {
                return false;
            }
            String title = args.get("title") == null ? null : String.valueOf(args.get("title"));
            // The confirmation dialog is opened on the UI thread through syncCall, and this worker
            // thread waits for the user's choice.
            boolean agree = Display.getDefault()
                    .syncCall(() -> MessageDialog.openConfirm(null,
                            Messages.getString("QlikAnswerWidget.delete.confirm.title"), buildDeleteHistoryConfirmMessage(title)));
            if (!agree) {
                // A declined delete is still reported with deleted false, so the page can settle
                // the pending item.
                widget.callUiFunction("ui_deleteHistoryItem", Map.of("id", id, "deleted", false));
                return false;
            }
            boolean deleted = HistoryManager.getInst().deleteHistory(agentId, id);
            widget.callUiFunction("ui_deleteHistoryItem", Map.of("id", id, "deleted", deleted));
            return deleted;
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return false;
        }
    }

    /**
     * A blank or missing title uses the generic message. Otherwise the trimmed title is placed
     * into the message that includes it.
     */
    private String buildDeleteHistoryConfirmMessage(String title) {
        String normalizedTitle = StringUtils.trimToEmpty(title);
        if (StringUtils.isBlank(normalizedTitle)) {
            return Messages.getString("QlikAnswerWidget.delete.confirm.message");
        }
        return Messages.getString("QlikAnswerWidget.delete.confirm.message.withTitle", normalizedTitle);
    }

    /**
     * Reads the bundled suggestions mapping JSON and sends the suggestions of the group whose id
     * matches. An unknown group sends nothing, and any read or cast failure is logged.
     */
    public void updateStartViewSuggestions(String groupId) {
        try {
            Bundle bundle = Platform.getBundle("org.talend.studio.ai.assistant");
            URL entry = bundle.getEntry("resources/chatview/qlik_answer/suggestions_mapping.json");
            String jsonPath = FileLocator.toFileURL(entry).getPath();
            Map<String, Object> mappingData = (Map<String, Object>) ExtensionUtils.objMapper.readValue(new File(jsonPath),
                    Map.class);

            List<Map<String, Object>> groups = (List<Map<String, Object>>) mappingData.get("groups");
            List<Map<String, Object>> suggestions = null;

            for (Map<String, Object> group : groups) {
                if (groupId.equals(group.get("id"))) {
                    suggestions = (List<Map<String, Object>>) group.get("suggestions");
                    break;
                }
            }

            if (suggestions == null) {
                return;
            }

            Map<String, Object> args = new HashMap<>();
            args.put("suggestions", suggestions);
            widget.callUiFunction("ui_startView_updateSuggestions", args);

        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    public void setStartViewBrandVisibility(boolean visible) {
        try {
            Map<String, Object> args = new HashMap<>();
            args.put("visible", visible);
            widget.callUiFunction("ui_startView_setBrandVisible", args);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Returns an empty map for null input. Null items are skipped, and putIfAbsent keeps the first
     * item for each id.
     */
    private static Map<String, IFocusedItem> indexAutomaticallyFocusedItemsById(FocusedItems focusedItems) {
        Map<String, IFocusedItem> indexed = new HashMap<>();
        if (focusedItems == null || focusedItems.getAutomaticalItemsMap() == null) {
            return indexed;
        }
        focusedItems.getAutomaticalItemsMap().forEach((id, item) -> {
            if (item != null) {
                indexed.putIfAbsent(id, item);
            }
        });
        return indexed;
    }

    /**
     * Lists item and variable providers first, then action providers, each in registration order.
     * With two item providers and one action provider, the ids are items-0, items-1 and action-0.
     * A blank menu label falls back to "Items", "Variables" or "Action".
     */
    private List<Map<String, Object>> buildContextProviderConfig() {
        List<Map<String, Object>> providers = new ArrayList<>();
        Map<String, ContextProviderRegistration> registrations = getContextProviderRegistrations();
        for (ContextProviderRegistration registration : registrations.values()) {
            Map<String, Object> provider = new HashMap<>();
            provider.put("providerId", registration.providerId);
            provider.put("type", registration.type);
            String fallbackLabel = CONTEXT_TYPE_VARIABLES.equals(registration.type) ? "Variables" : "Items";
            provider.put("menuLabel", StringUtils.defaultIfBlank(registration.provider.getMenuLabel(), fallbackLabel));
            providers.add(provider);
        }

        for (ContextActionRegistration registration : getActionProviderRegistrations().values()) {
            Map<String, Object> provider = new HashMap<>();
            provider.put("providerId", registration.providerId);
            provider.put("type", CONTEXT_TYPE_ACTION);
            provider.put("menuLabel", StringUtils.defaultIfBlank(registration.provider.getMenuLabel(), "Action"));
            providers.add(provider);
        }
        return providers;
    }

    /**
     * Rebuilt on every call from the provider's current lists, so an id always refers to a
     * provider's position in its list at call time.
     */
    private Map<String, ContextProviderRegistration> getContextProviderRegistrations() {
        Map<String, ContextProviderRegistration> registrations = new LinkedHashMap<>();
        if (contextProvider == null) {
            return registrations;
        }

        registerContextProviders(registrations, CONTEXT_TYPE_ITEMS, contextProvider.getItemProviders());
        registerContextProviders(registrations, CONTEXT_TYPE_VARIABLES, contextProvider.getVariableProviders());
        return registrations;
    }

    private void registerContextProviders(Map<String, ContextProviderRegistration> registrations, String type,
            List<IContextItemProvider> providers) {
        if (providers == null || providers.isEmpty()) {
            return;
        }
        for (int i = 0; i < providers.size(); i++) {
            IContextItemProvider provider = providers.get(i);
            if (provider == null) {
                continue;
            }
            // The id uses the list index, and null entries are skipped without renumbering. With a
            // null at index 0, the next provider is still "items-1".
            String providerId = type + "-" + i;
            registrations.put(providerId, new ContextProviderRegistration(providerId, type, provider));
        }
    }

    /**
     * Builds action registrations the same way, with ids "action-" plus the list index. A null
     * provider or a null list gives an empty map.
     */
    private Map<String, ContextActionRegistration> getActionProviderRegistrations() {
        Map<String, ContextActionRegistration> registrations = new LinkedHashMap<>();
        if (contextProvider == null) {
            return registrations;
        }
        List<IContextActionProvider> providers = contextProvider.getActionProviders();
        if (providers == null || providers.isEmpty()) {
            return registrations;
        }
        for (int i = 0; i < providers.size(); i++) {
            IContextActionProvider provider = providers.get(i);
            if (provider == null) {
                continue;
            }
            String providerId = CONTEXT_TYPE_ACTION + "-" + i;
            registrations.put(providerId, new ContextActionRegistration(providerId, provider));
        }
        return registrations;
    }

    /**
     * Returns null for a blank id, an unknown id, or a type that differs from a non-blank
     * expectedType. A blank expectedType accepts any type.
     */
    private ContextProviderRegistration resolveContextProvider(String providerId, String expectedType) {
        if (StringUtils.isBlank(providerId)) {
            return null;
        }
        ContextProviderRegistration registration = getContextProviderRegistrations().get(providerId);
        if (registration == null) {
            return null;
        }
        if (StringUtils.isNotBlank(expectedType) && !StringUtils.equals(expectedType, registration.type)) {
            return null;
        }
        return registration;
    }

    /**
     * Opening a provider's view first closes any other provider's view. Opening the view that is
     * already open does nothing. Callbacks are skipped once the provider is disposed.
     */
    private void onContextViewOpening(Map params) {
        String providerId = readStringArg(params, "providerId", null);
        String type = readStringArg(params, "type", null);
        synchronized (contextLifecycleLock) {
            if (contextProvider == null || contextProviderDisposed) {
                return;
            }
            ContextProviderRegistration registration = resolveContextProvider(providerId, type);
            if (registration == null) {
                return;
            }
            if (!StringUtils.equals(openedContextProviderId, providerId)) {
                // closeContextViewInternal clears openedContextProviderId, so the equality check
                // below passes only when this provider was already the open one.
                closeContextViewInternal(openedContextProviderId);
            }
            if (StringUtils.equals(openedContextProviderId, providerId)) {
                return;
            }
            invokeContextLifecycle(() -> registration.provider.onOpeningView());
            openedContextProviderId = providerId;
        }
    }

    /**
     * Closes the view only if the given id is the one currently open. Other ids are ignored.
     */
    private void onContextViewClosing(Map params) {
        String providerId = readStringArg(params, "providerId", null);
        synchronized (contextLifecycleLock) {
            closeContextViewInternal(providerId);
        }
    }

    /**
     * Closes any open view, then calls the provider's onDispose once. The flag stops all later
     * lifecycle callbacks, including those made through onDispose of the widget.
     */
    private void onContextProviderDispose() {
        synchronized (contextLifecycleLock) {
            if (contextProvider == null || contextProviderDisposed) {
                return;
            }
            closeContextViewInternal(openedContextProviderId);
            invokeContextLifecycle(() -> contextProvider.onDispose());
            contextProviderDisposed = true;
        }
    }

    /**
     * Callers hold contextLifecycleLock. The open id is cleared even when the provider no longer
     * resolves, so the next open is not blocked.
     */
    private void closeContextViewInternal(String providerId) {
        if (contextProvider == null || contextProviderDisposed || StringUtils.isBlank(providerId)) {
            return;
        }
        if (!StringUtils.equals(openedContextProviderId, providerId)) {
            return;
        }
        ContextProviderRegistration registration = resolveContextProvider(providerId, null);
        if (registration != null) {
            invokeContextLifecycle(() -> registration.provider.onClosingView());
        }
        openedContextProviderId = null;
    }

    /**
     * Callback exceptions are logged and not rethrown, so the lifecycle state that follows the
     * call is still updated.
     */
    private void invokeContextLifecycle(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    private void searchContextItemsAsync(Map params) {
        searchContextAsync(params, CONTEXT_TYPE_ITEMS);
    }

    private void searchContextVariablesAsync(Map params) {
        searchContextAsync(params, CONTEXT_TYPE_VARIABLES);
    }

    /**
     * Offset is clamped to at least 0 and limit to at least 1. The provider is asked for limit + 1
     * results, so offset 50 and limit 50 requests 51 results starting at 50. An unresolved
     * provider still runs the search, which then reports done with no results.
     */
    private void searchContextAsync(Map params, String expectedType) {
        Object reqId = params == null ? null : params.get("reqId");
        long seq = readReqSeq(reqId);
        String filter = params == null ? "" : String.valueOf(params.getOrDefault("filter", ""));
        int offset = Math.max(0, readIntArg(params, "offset", 0));
        int limit = Math.max(1, readIntArg(params, "limit", CONTEXT_SEARCH_PAGE_LIMIT));
        String providerId = readStringArg(params, "providerId", null);
        ContextProviderRegistration registration = resolveContextProvider(providerId, expectedType);
        runContextSearch(seq, reqId, expectedType, providerId, offset, limit, refresher -> {
            if (registration != null) {
                registration.provider.searchContextItems(refresher, filter, offset, limit + 1);
            }
        });
    }

    /**
     * Marks this sequence as the newest before submitting, so any older search still running
     * starts reporting itself aborted. The provider gets a refresher through which it streams
     * pages back.
     */
    private void runContextSearch(long seq, Object reqId, String type, String providerId, int offset, int limit,
            Consumer<IContextRefresher> call) {
        // Must run before the task is queued, so a search submitted after this one always
        // supersedes it, even if its thread starts first.
        markLatestContextSearch(seq);
        Runnable task = () -> {
            try {
                if (isContextSearchAborted(seq)) {
                    return;
                }
                IContextRefresher refresher = new IContextRefresher() {
                    @Override
                    public boolean isAborted() {
                        return isContextSearchAborted(seq);
                    }

                    @Override
                    public void pushResults(List<IContextObject> results) {
                        if (isAborted()) {
                            return;
                        }
                        // With limit 50, 51 results give hasMore true, send the first 50 and set
                        // nextOffset to offset + 50. Thirty results give hasMore false and set
                        // nextOffset to offset + 30.
                        int nextOffset = offset;
                        boolean hasMore = results != null && results.size() > limit;
                        int displayCount = results == null ? 0 : (hasMore ? limit : results.size());
                        nextOffset = offset + displayCount;
                        List<IContextObject> resultsInPage = results;
                        if (hasMore && results != null) {
                            resultsInPage = results.subList(0, limit);
                        }
                        pushContextSearchResult(reqId, type, providerId, toResultMaps(type, providerId, resultsInPage), false, offset,
                                limit, hasMore, nextOffset);
                    }

                    @Override
                    public void finish() {
                        if (isAborted()) {
                            return;
                        }
                        // A done message carries no results, and nextOffset stays equal to offset.
                        int normalizedLimit = limit <= 0 ? CONTEXT_SEARCH_PAGE_LIMIT : limit;
                        pushContextSearchResult(reqId, type, providerId, null, true, offset,
                                normalizedLimit, false, offset);
                    }

                    @Override
                    public void finish(List<IContextObject> results) {
                        if (isAborted()) {
                            return;
                        }
                        pushResults(results);
                        finish();
                    }
                };
                // After the provider returns, a done message is sent unless the search was
                // aborted, so the page is told the search is over even if the provider never
                // called finish.
                call.accept(refresher);
                if (!isContextSearchAborted(seq)) {
                    int normalizedLimit = limit <= 0 ? CONTEXT_SEARCH_PAGE_LIMIT : limit;
                    pushContextSearchResult(reqId, type, providerId, null, true, offset, normalizedLimit, false, offset);
                }
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            } finally {
                // Removes the entry in every case, including abort and failure, so the map holds
                // only searches that are still running.
                runningContextSearches.remove(seq);
            }
        };

        try {
            Future<?> future = contextSearchExecutor.submit(task);
            // The future is stored after submission. If a cancel ran in between, the check below
            // removes the future and interrupts it.
            runningContextSearches.put(seq, future);
            if (isContextSearchAborted(seq)) {
                Future<?> pending = runningContextSearches.remove(seq);
                if (pending != null) {
                    pending.cancel(true);
                }
            }
        } catch (RejectedExecutionException ignored) {
            // widget disposing
        }
    }

    /**
     * Each name is a function the chat page can call with an argument map. The handlers delegate
     * to the methods of this widget.
     */
    private void registerStudioFunc(StudioBrowserWidget widget) {

        widget.registerStudioFunction("studio_assistant_abort", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                try {
                    Map<String, String> params = (Map<String, String>) t;
                    // A missing assistantId becomes "N/A". getAssistant then creates an assistant
                    // for that id before aborting it.
                    String assistantId = params.getOrDefault("assistantId", "N/A");
                    QlikAnswerWidget.this.getAssistant(assistantId).abort();
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }
                return null;
            }
        });
        widget.registerStudioFunction("studio_assistant_reset", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                try {
                    QlikAnswerWidget.this.resetAssistant();
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }
                return null;
            }
        });
        widget.registerStudioFunction("studio_assistant", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                // The chat runs on its own thread so the page call returns "" at once. Progress
                // and the final answer reach the page through ui_handleAssistantResponse.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        QlikAnswerWidget.this.doChat(t, false);
                    }

                }).start();
                return "";
            }
        });
        widget.registerStudioFunction("studio_getModel", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                AiAssistantConst.AiProvider aiProvider = AiAssistantPrefPage.getAiProvider();
                String model = AiAssistantPrefPage.getAiModel(aiProvider);
                String modelLabel = AiAssistantPrefPage.getAiModelLabel(aiProvider);
                return Map.of("modelName", model, "modelLabel", modelLabel);
            }
        });
        widget.registerStudioFunction("studio_getFocusedItems", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                // Reads the automatically focused items from the shared service and returns them
                // in the same payload shape that updateContext pushes.
                FocusedItems focusedItems = ((AiAssistantService) IAiAssistantService.get().get()).getFocusedItems();
                return buildAutomaticallyFocusedItemsForUI(focusedItems);
            }
        });

        widget.registerStudioFunction("studio_getHistory", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return retrieveHistory(t);
            }
        });
        widget.registerStudioFunction("studio_getHistoryPage", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return retrieveHistoryPage(t);
            }
        });
        widget.registerStudioFunction("studio_restoreChat", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                try {
                    return restoreChat(t);
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                    return null;
                }
            }
        });
        widget.registerStudioFunction("studio_renameHistory", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return renameHistory(t);
            }
        });
        widget.registerStudioFunction("studio_deleteHistory", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return deleteHistory(t);
            }
        });
        widget.registerStudioFunction("studio_modificationReview", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return onApplyStudioModificationSession(t);
            }
        });
        widget.registerStudioFunction("studio_openCompare", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return onOpenCompare(t);
            }
        });
        widget.registerStudioFunction("studio_answerUserForClarification", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return onAnswerUserForClarification(t);
            }
        });
        widget.registerStudioFunction("studio_answerFilePermission", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return onAnswerFilePermission(t);
            }
        });
        widget.registerStudioFunction("studio_manageFilePermissions", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return onManageFilePermissions(t);
            }
        });
        widget.registerStudioFunction("studio_sso_login", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                loginWithSSO();
                return null;
            }
        });
        widget.registerStudioFunction("studio_open_answer_video", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                openAnswerVideo(t);
                return null;
            }
        });
        widget.registerStudioFunction("studio_canStartNewChat", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return canStartNewChat(t);
            }
        });

        widget.registerStudioFunction("studio_getContextConfig", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                // Context search is enabled only when a provider exists and yields at least one
                // registration. The item and variable menu labels come from the first registration
                // of each type.
                Map<String, Object> config = new HashMap<>();
                List<Map<String, Object>> providers = buildContextProviderConfig();
                boolean hasItems = providers.stream().anyMatch(p -> StringUtils.equals(CONTEXT_TYPE_ITEMS,
                        String.valueOf(p.get("type"))));
                boolean hasVariables = providers.stream().anyMatch(p -> StringUtils.equals(CONTEXT_TYPE_VARIABLES,
                        String.valueOf(p.get("type"))));
                String itemMenuLabel = providers.stream()
                        .filter(p -> StringUtils.equals(CONTEXT_TYPE_ITEMS, String.valueOf(p.get("type"))))
                        .map(p -> String.valueOf(p.get("menuLabel")))
                        .findFirst()
                        .orElse(null);
                String variableMenuLabel = providers.stream()
                        .filter(p -> StringUtils.equals(CONTEXT_TYPE_VARIABLES, String.valueOf(p.get("type"))))
                        .map(p -> String.valueOf(p.get("menuLabel")))
                        .findFirst()
                        .orElse(null);
                boolean enabled = QlikAnswerWidget.this.contextProvider != null && !providers.isEmpty();
                config.put("enabled", enabled);
                config.put("providers", providers);
                config.put("supportItems", hasItems);
                config.put("supportVariables", hasVariables);
                config.put("itemMenuLabel", itemMenuLabel);
                config.put("variableMenuLabel", variableMenuLabel);
                return config;
            }
        });

        widget.registerStudioFunction("studio_searchContextItems", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                QlikAnswerWidget.this.searchContextItemsAsync(t);
                return "";
            }
        });
        widget.registerStudioFunction("studio_searchContextVariables", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                QlikAnswerWidget.this.searchContextVariablesAsync(t);
                return "";
            }
        });

        widget.registerStudioFunction("studio_cancelContextSearch", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                cancelContextSearch();
                return "";
            }
        });

        widget.registerStudioFunction("studio_addManualContext", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                QlikAnswerWidget.this.addManualContext(t);
                return "";
            }
        });
        widget.registerStudioFunction("studio_removeManualContext", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                QlikAnswerWidget.this.removeManualContext(t);
                return "";
            }
        });

        widget.registerStudioFunction("studio_onOpeningItemView", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                onContextViewOpening(t);
                return "";
            }
        });
        widget.registerStudioFunction("studio_onClosingItemView", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                onContextViewClosing(t);
                return "";
            }
        });
        widget.registerStudioFunction("studio_onOpeningVariableView", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                onContextViewOpening(t);
                return "";
            }
        });
        widget.registerStudioFunction("studio_onClosingVariableView", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                onContextViewClosing(t);
                return "";
            }
        });
        widget.registerStudioFunction("studio_onContextProviderDispose", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                onContextProviderDispose();
                return "";
            }
        });
        widget.registerStudioFunction("studio_invokeContextAction", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return invokeContextAction(t);
            }
        });

        widget.registerStudioFunction("studio_getInputNotice", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                return buildInputNotice();
            }
        });
        widget.registerStudioFunction("studio_openExternalUrl", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                openExternalUrl(t);
                return "";
            }
        });
        widget.registerStudioFunction("studio_ai_feedback", new Function<Map, Object>() {

            @Override
            public Object apply(Map t) {
                AiPendoTracker.trackFeedback(t);
                return "";
            }
        });
    }

    /**
     * The notice is always marked visible, and its message, link label and link come from the
     * message bundle.
     */
    private Map<String, Object> buildInputNotice() {
        Map<String, Object> notice = new HashMap<>();
        notice.put("visible", true);
        notice.put("message", Messages.getString("QlikAnswerWidget.newChat.notice.msg"));
        notice.put("linkLabel", Messages.getString("QlikAnswerWidget.newChat.notice.linkLabel"));
        notice.put("linkUrl", Messages.getString("QlikAnswerWidget.newChat.notice.link"));
        return notice;
    }

    /**
     * Only http and https URLs are opened, in the system's default program. A URL with a file or
     * mailto scheme, a blank URL or a missing map is ignored.
     */
    private void openExternalUrl(Map t) {
        if (t == null) {
            return;
        }
        String url = t.get("url") == null ? null : String.valueOf(t.get("url"));
        if (StringUtils.isNotBlank(url) && isWebUrl(url)) {
            Program.launch(url);
        }
    }

    /**
     * The URL is trimmed and the scheme compared without regard to case. A URL with no scheme or
     * one that cannot be parsed returns false.
     */
    private static boolean isWebUrl(String url) {
        try {
            String scheme = new URI(url.trim()).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Only ids already cached from search results or actions can be added. Unknown ids, blank ids
     * and a null map are ignored.
     */
    private void addManualContext(Map<String, Object> params) {
        try {
            if (params == null) {
                return;
            }
            String id = params.get("id") == null ? null : String.valueOf(params.get("id"));
            if (StringUtils.isBlank(id)) {
                return;
            }
            IFocusedItem item = providerContextItemCache.get(id);
            if (item == null) {
                return;
            }
            manualItemsMap.put(id, item);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Runs the action provider registered under the given id. Each returned item is cached and
     * added to the manual items at once, and the page gets its id, label and image path. An
     * unknown provider returns an empty list, and a failure returns the items processed so far.
     */
    private List<Map<String, Object>> invokeContextAction(Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            String providerId = readStringArg(params, "providerId", null);
            ContextActionRegistration registration = getActionProviderRegistrations().get(providerId);
            if (registration == null) {
                return result;
            }
            List<IFocusedItem> items = registration.provider.invoke();
            if (items == null || items.isEmpty()) {
                return result;
            }
            for (IFocusedItem item : items) {
                if (item == null) {
                    continue;
                }
                String id = FocusedItems.buildItemId(item);
                providerContextItemCache.put(id, item);
                manualItemsMap.put(id, item);
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("id", id);
                resultMap.put("label", item.getLabel());
                resultMap.put("imagePath", item.getImagePath());
                result.add(resultMap);
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        return result;
    }

    /**
     * Raises the cancel mark to the newest sequence, so every search issued so far counts as
     * aborted. Running futures are then interrupted and forgotten. For example, if the newest
     * sequence is 7, the mark becomes 7 and a later search 8 runs normally.
     */
    private void cancelContextSearch() {
        cancelledContextSearchSeq.accumulateAndGet(latestContextSearchSeq.get(), Math::max);
        for (Future<?> future : runningContextSearches.values()) {
            if (future != null) {
                future.cancel(true);
            }
        }
        runningContextSearches.clear();
    }

    /**
     * A search is aborted when the widget is disposed or its thread is interrupted. A search
     * without a usable reqId (Long.MIN_VALUE) is never superseded or cancelled. Otherwise, with
     * newest 5 and cancel mark 3, sequence 4 is aborted as superseded, 5 runs, and 3 is aborted as
     * cancelled.
     */
    final boolean isContextSearchAborted(long seq) {
        if (widget.isDisposed() || Thread.currentThread().isInterrupted()) {
            return true;
        }
        if (seq == Long.MIN_VALUE) {
            return false;
        }
        return seq < latestContextSearchSeq.get() || seq <= cancelledContextSearchSeq.get();
    }

    /**
     * Variables get positional ids such as "variables-0-var-2". Objects of the wrong kind are
     * skipped without using up an index. Each item result is cached under its id, so a later add
     * or send can resolve it from the id alone.
     */
    final List<Object> toResultMaps(String type, String providerId, List<IContextObject> results) {
        List<Object> mapped = new ArrayList<>();
        if (results == null) {
            return mapped;
        }
        if (CONTEXT_TYPE_VARIABLES.equals(type)) {
            int index = 0;
            for (IContextObject object : results) {
                if (!(object instanceof IContextVariable)) {
                    continue;
                }
                IContextVariable variable = (IContextVariable) object;
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("id", providerId + "-var-" + index++);
                resultMap.put("variableName", variable.getVariableName());
                resultMap.put("variableValue", variable.getVariableValue());
                resultMap.put("iconPath", variable.getIconPath());
                mapped.add(resultMap);
            }
            return mapped;
        }

        for (IContextObject object : results) {
            if (!(object instanceof IFocusedItem)) {
                continue;
            }
            IFocusedItem item = (IFocusedItem) object;
            String id = FocusedItems.buildItemId(item);
            providerContextItemCache.put(id, item);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("id", id);
            resultMap.put("label", item.getLabel());
            resultMap.put("imagePath", item.getImagePath());
            mapped.add(resultMap);
        }
        return mapped;
    }

    /**
     * Taking the maximum means a search arriving out of order never lowers the newest mark.
     * Requests without a sequence leave it unchanged.
     */
    private void markLatestContextSearch(long seq) {
        if (seq == Long.MIN_VALUE) {
            return;
        }
        latestContextSearchSeq.accumulateAndGet(seq, Math::max);
    }

    /**
     * Numbers are truncated to long, and text is parsed as a double first, so "12.9" gives 12. A
     * missing or unparsable value gives Long.MIN_VALUE, which means no sequence.
     */
    private static long readReqSeq(Object reqId) {
        if (reqId instanceof Number) {
            return ((Number) reqId).longValue();
        }
        if (reqId != null) {
            try {
                return (long) Double.parseDouble(String.valueOf(reqId));
            } catch (NumberFormatException ignored) {
                // ignore and default
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Numbers are truncated with intValue. Text must be a whole integer: "20" gives 20, while
     * "20.5" or "abc" gives the default.
     */
    private static int readIntArg(Map params, String key, int defaultValue) {
        if (params == null || key == null) {
            return defaultValue;
        }
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Any non-null value is converted with String.valueOf, and a missing key gives the default.
     */
    private static String readStringArg(Map params, String key, String defaultValue) {
        if (params == null || key == null) {
            return defaultValue;
        }
        Object value = params.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Only the manual selection is dropped. The item stays in providerContextItemCache, so it can
     * be added again.
     */
    private void removeManualContext(Map<String, Object> params) {
        try {
            if (params == null) {
                return;
            }
            String id = params.get("id") == null ? null : String.valueOf(params.get("id"));
            if (StringUtils.isBlank(id)) {
                return;
            }
            manualItemsMap.remove(id);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Called from search threads, so the message is posted to the UI thread. The disposed check
     * runs there because the widget may be disposed before the posted code runs. Null results are
     * sent as an empty list.
     */
    final void pushContextSearchResult(Object reqId, String type, String providerId, List<Object> results, boolean done,
            int offset, int limit, boolean hasMore, int nextOffset) {
        Display.getDefault().asyncExec(() -> {
            try {
                if (widget.isDisposed()) {
                    return;
                }
                Map<String, Object> args = new HashMap<>();
                args.put("reqId", reqId);
                args.put("type", type);
                args.put("providerId", providerId);
                args.put("results", results == null ? new ArrayList<>() : results);
                args.put("done", done);
                args.put("offset", offset);
                args.put("limit", limit);
                args.put("hasMore", hasMore);
                args.put("nextOffset", nextOffset);
                widget.callUiFunction("ui_contextSearchResult", args);
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        });
    }

    /**
     * Asks for confirmation only when a task is working or unreviewed modifications exist;
     * otherwise it returns true with no dialog. For example, a working task with no modifications
     * shows the working message, and accepting aborts it. Accepting with modifications reverts
     * them through acceptModificationSession(false).
     */
    private boolean canStartNewChat(Map t) {
        // A one-element array lets the dialog lambda read a value that is assigned after its
        // declaration.
        boolean[] isWorking = new boolean[] { false };
        if (assistant != null) {
            AbsAssistantTask assistantTask = assistant.getAssistantTask();
            if (assistantTask != null) {
                isWorking[0] = assistantTask.isWorking();
            }
        }
        boolean hasModification = assistantTaskSession != null && assistantTaskSession.isValid() && assistantTaskSession.hasModification();

        StringBuilder message = new StringBuilder();
        if (hasModification && !isWorking[0]) {
            message.append(Messages.getString("QlikAnswerWidget.newChat.confirm.modification"));
        } else if (isWorking[0] && !hasModification) {
            message.append(Messages.getString("QlikAnswerWidget.newChat.confirm.working"));
        } else if (isWorking[0] && hasModification) {
            message.append(Messages.getString("QlikAnswerWidget.newChat.confirm.workingWithModification"));
        }

        boolean canStartNewChat = true;
        if (!message.isEmpty()) {
            canStartNewChat = Display.getDefault().syncCall(() -> {
                boolean accepted = MessageDialog.openQuestion(null,
                        Messages.getString("QlikAnswerWidget.newChat.confirm.title"), message.toString());
                if (accepted) {
                    try {
                        if (isWorking[0] && assistant != null) {
                            assistant.abort();
                        }
                    } catch (Throwable e) {
                        ExceptionHandler.process(e);
                    }
                    try {
                        if (hasModification) {
                            acceptModificationSession(false);
                        }
                    } catch (Throwable e) {
                        ExceptionHandler.process(e);
                    }
                }
                return accepted;
            });
        }
        return canStartNewChat;
    }

    /**
     * A local project, a missing connection bean or an offline repository each stop the login with
     * a log entry. Otherwise the connection's user and password are passed to the gateway sign-on
     * together with this widget's listener.
     */
    private void loginWithSSO() {
        if (ProjectManager.getInstance().getCurrentProject().isLocal()) {
            ExceptionHandler.log("Project is local, cannot perform SSO login");
            return;
        }
        if (ICloudSignOnService.get().getConnectionBean() == null) {
            ExceptionHandler.log("No connection bean found for SSO login");
            return;
        }
        if (ProxyRepositoryFactory.getInstance().getRepositoryContext().isOffline()) {
            ExceptionHandler.log("Repository is offline, cannot perform SSO login");
            return;
        }
        try {
            ICloudSignOnService.get()
                    .signOnQCSLLMGateway(ICloudSignOnService.get().getConnectionBean().getUser(),
                            ICloudSignOnService.get().getConnectionBean().getPassword(), loginEventListener);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Opens the video only when it is an http or https URL, the same rule as openExternalUrl.
     */
    private void openAnswerVideo(Map t) {
        String videoUrl = (String) t.get("videoUrl");
        if (StringUtils.isNotBlank(videoUrl) && isWebUrl(videoUrl)) {
            Program.launch(videoUrl);
        }
    }

    /**
     * Only the value "keep" keeps the modifications. Any other decision, including a missing one,
     * reverts them. Without a session nothing happens and {"result": ""} is returned.
     */
    private Object onApplyStudioModificationSession(Map params) {
        Object result = "";
        if (assistantTaskSession != null) {
            Object decision = params.getOrDefault("decision", "undo");
            boolean isKept = "keep".equals(decision);

            String actId = assistant != null ? assistant.getId() : "N/A";
            String decisionStr = isKept ? "accept" : "reject";
            AiPendoTracker.trackUserAction(actId, decisionStr);

            result = acceptModificationSession(isKept);
        }
        return Map.of("result", result);
    }

    /**
     * Requires a non-null session; both callers check for it. The last review is marked applied or
     * rejected, and a note such as "User KEPT all modifications made from [t1] to [t2]." is added
     * for doChat to share with the next message. Keeping returns the session's keep result, or
     * "expired" if the session is no longer valid. Reverting returns "".
     */
    private Object acceptModificationSession(boolean isKept) {
        Object result = "";
        try {
            StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig())
                    .getChatMemoryProvider();
            ModificationsReview modificationsReview = chatMemoryProvider.peekLastModification();
            if (modificationsReview != null) {
                modificationsReview.setStatus(isKept ? ModificationsReview.Status.APPLIED : ModificationsReview.Status.REJECTED);
            }

            List<String> tempNotes = assistant.getTempNotes();
            String reviewedTime = getTime();
            tempNotes.add("User %s all modifications made from [%s] to [%s].".formatted(isKept ? "KEPT" : "REVERTED",
                    lastModificationMadeTime, reviewedTime));
            // Cleared so the next message sent starts a new period at its own send time.
            lastModificationMadeTime = null;
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }

        if (isKept) {
            if (assistantTaskSession.isValid()) {
                result = assistantTaskSession.keep();
            } else {
                result = "expired";
            }
        } else {
            assistantTaskSession.undo();
        }
        return result;
    }

    /**
     * The type must be the name of an ERepositoryObjectType constant; otherwise valueOf throws and
     * the error is logged. It always returns null, and the diff is shown through the found
     * connection's modification details.
     */
    private Object onOpenCompare(Map params) {
        try {
            if (assistantTaskSession == null) {
                return null;
            }
            String id = (String) params.get("id");
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("compare id can't be null");
            }
            String type = (String) params.get("type");
            if (StringUtils.isBlank(type)) {
                throw new IllegalArgumentException("compare type can't be null");
            }
            ERepositoryObjectType objType = ERepositoryObjectType.valueOf(type);
            IModelConnection connection = assistantTaskSession.getModelConnection(objType, id);
            if (connection == null) {
                throw new IllegalArgumentException("Can't find model connection with id %s".formatted(id));
            }
            ModificationDetails modification = connection.getModificationDetails();
            modification.showDiffDetails();
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        return null;
    }

    /**
     * Title generation is started only for responses without errors, and only when the title is
     * blank. Token usage is attached only to the final response, and only when the preference is
     * on; otherwise it is cleared.
     */
    private void updateAssistantResponse(ResponseModel resp, boolean done) {
        try {
            if (!resp.isHasError() && assistant != null) {
                updateTitle(assistant, (String) AiAssistantService.get().getFocusedItems().getInput());
            }

            Map<String, Object> args = new HashMap<>();
            args.put("response", resp);
            args.put("done", done);

            try {
                if (done && assistant != null && CommonAiPreferences.get().isTokenUsage()) {
                    TokenUsageParser usageParser = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig()).getUsageParser();
                    resp.setTokenUsage(usageParser.calcTokenUsageData());
                } else {
                    resp.setTokenUsage(null);
                }
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }

            widget.callUiFunction("ui_handleAssistantResponse", args);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * When the same session is reported again, its details are refreshed. A different session
     * replaces the previous one, which is disposed first. The built review is stored in chat
     * memory before it is sent to the page.
     */
    private void showModificationReviewOnUI(AssistantTaskSession session) {
        try {
            boolean isExistingPreview = (assistantTaskSession == session);
            if (isExistingPreview) {
                assistantTaskSession.refreshModificationDetails();
            } else {
                if (assistantTaskSession != null) {
                    assistantTaskSession.dispose();
                }
            }
            assistantTaskSession = session;
            ModificationDetailsReview modificationDetailsReview = assistantTaskSession.getModificationPreview();
            Map<String, Object> content = modificationDetailsReview.buildReview();
            try {
                StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig())
                        .getChatMemoryProvider();
                chatMemoryProvider.addModification(content);
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
            Map<String, Object> args = new HashMap<>();
            args.put("data", content);
            widget.callUiFunction("ui_showModificationReview", args);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Sends the description and questions to the page. multiSelect is true only when the question
     * says so explicitly, so null becomes false. The clarification is stored in chat memory so the
     * answer handler can later mark it answered.
     */
    private void askUserForClarificationInChat(Clarification clarification) {
        try {
            Map<String, Object> args = new HashMap<>();
            args.put("description", clarification.getOverallDescription());
            List<Object> questions = new LinkedList<>();
            args.put("questions", questions);
            List<Clarification.Question> quests = clarification.getQuestions();
            quests.forEach(quest -> {
                Map<String, Object> questDetail = new HashMap<>();
                questions.add(questDetail);
                questDetail.put("text", quest.getText());
                questDetail.put("optional", quest.getOptional());
                questDetail.put("options", quest.getOptions());
                questDetail.put("multiSelect", Boolean.TRUE.equals(quest.getMultiSelect()));
            });
            try {
                StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig())
                        .getChatMemoryProvider();
                chatMemoryProvider.addClarification(clarification);
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }

            String actId = assistant != null ? assistant.getId() : "N/A";
            AiPendoTracker.trackUserAction(actId, "clarify");

            widget.callUiFunction("ui_askUserForClarification", args);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Called from the assistant task's thread through the browser handler. A request that already
     * carries a decision is only shown. Otherwise the thread takes the semaphore's single permit,
     * registers it, and blocks on a second acquire. The wait ends when onAnswerFilePermission,
     * resetAssistant or onDispose releases it. The same request object is returned, and this
     * method does not set its decision.
     */
    public ChatFilePermission onRequestFilePermission(ChatFilePermission request) {
        try {
            try {
                StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig())
                        .getChatMemoryProvider();
                chatMemoryProvider.addFilePermissionRequest(request);
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }

            ChatFilePermission.Decision decision = request.getDecision();

            Map<String, Object> args = new HashMap<>();
            args.put("requestId", request.getRequestId());
            args.put("filePath", request.getFilePath());
            args.put("isFolder", request.isFolder());
            args.put("operation", request.getOperation().name());
            args.put("purpose", request.getPurpose());
            args.put("requester", request.getRequester());
            if (decision != null) {
                args.put("decision", decision.name());
            }
            widget.callUiFunction("ui_requestFilePermission", args);

            if (decision == null) {
                // The first acquire empties the semaphore, so the second acquire after
                // registration is the one that waits.
                Semaphore sem = new Semaphore(1);
                sem.acquire();
                permissionLocks.put(request.getRequestId(), sem);
                sem.acquire();
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        return request;
    }

    /**
     * Records the decision in chat memory, then wakes the waiting request thread and forgets the
     * semaphore. An unknown or already answered id wakes nothing.
     */
    private Object onAnswerFilePermission(Map params) {
        String requestId = String.valueOf(params.getOrDefault("requestId", ""));
        String decision = String.valueOf(params.getOrDefault("decision", ""));

        try {
            StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig())
                    .getChatMemoryProvider();
            chatMemoryProvider.updateFilePermissionDecision(requestId, decision);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }

        Semaphore sem = permissionLocks.get(requestId);
        if (sem != null) {
            sem.release();
            permissionLocks.remove(requestId);
        }

        return null;
    }

    /**
     * Opens the file permission preference page on the UI thread, and the call returns without
     * waiting for the dialog.
     */
    private Object onManageFilePermissions(Map params) {
        Display.getDefault().asyncExec(() -> {
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(),
                    "org.talend.studio.ai.assistant.pref.permission.FilePermissionPrefPage", null, null);
            dialog.open();
        });
        return null;
    }

    /**
     * Builds the follow-up message from the answers and sends it through doChat on a separate
     * thread. Answers are trimmed and blank ones dropped; a question with no answers still gets an
     * empty answers block. Example: question "Which DB?" with answers " MySQL" and "" adds
     * "<AnswerForClarification>\n<question>Which
     * DB?</question>\n<answers><answer>MySQL</answer>\n</answers>\n</AnswerForClarification>\n".
     */
    private Object onAnswerUserForClarification(Map params) {
        List<Map<String, Object>> answers = (List<Map<String, Object>>) params.getOrDefault("answers", new ArrayList<>());
        Map<String, Object> questionAnswersMap = new LinkedHashMap<String, Object>();
        StringBuilder newRequest = new StringBuilder();
        for (Map<String, Object> answer : answers) {
            List<String> normalizedAnswers = new ArrayList<>();
            Object question = answer.getOrDefault("question", "");
            Object answerListObj = answer.get("answers");
            if (answerListObj instanceof Collection) {
                Collection<?> answerCollection = (Collection<?>) answerListObj;
                answerCollection.stream()
                        .map(String::valueOf)
                        .map(String::trim)
                        .filter(StringUtils::isNotBlank)
                        .forEach(normalizedAnswers::add);
            }

            // Keyed by question text, so a repeated question keeps only its last answers.
            questionAnswersMap.put(question.toString(), normalizedAnswers);
            StringBuilder answerTags = new StringBuilder();
            normalizedAnswers.forEach(a -> answerTags.append("<answer>%s</answer>\n".formatted(a)));
            newRequest.append(
                    "<AnswerForClarification>\n<question>%s</question>\n<answers>%s</answers>\n</AnswerForClarification>\n"
                            .formatted(question, answerTags.toString()));
        }
        try {
            StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig())
                    .getChatMemoryProvider();
            // Marks the most recent clarification as answered with these answers, so displayed
            // history shows them.
            StudioClarificationMessage studioClarificationMessage = chatMemoryProvider.peekLastClarificationMessage();
            if (studioClarificationMessage != null) {
                studioClarificationMessage.setAnswers(questionAnswersMap);
                studioClarificationMessage.setAnswered(true);
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        Map<String, Object> result = new HashMap<>();
        // The page's arguments are copied, so values such as assistantId carry over, and only the
        // message is replaced.
        result.putAll(params);
        String contexts = null;
        if (assistant != null) {
            IFocusedItems focusedItems = assistant.getRuntimeConfig().getFocusedItems();
            if (focusedItems != null) {
                contexts = String.valueOf(focusedItems.getInput());
            }
        }
        result.put("message", "Answer for Previous Clarifications:\n\n<QuestionsContext>\n%s\n</QuestionsContext>\n%s\n"
                .formatted(contexts, newRequest.toString()));
        // Passing true keeps this generated text from being stored as a new user message.
        new Thread(() -> doChat(result, true)).start();

        return null;
    }

    /**
     * Reuses the current assistant when its id matches and it is not disposed. Otherwise the old
     * one is saved and disposed, and a new one is created with a fresh task. If creation fails,
     * the task reports the error and finishes its response so the page is not left waiting, and
     * the exception is rethrown.
     */
    private IAssistant getAssistant(String assistantId) throws Throwable {
        if (assistant == null || assistant.isDisposed() || !StringUtils.equals(assistant.getId(), assistantId)) {
            disposeAssistant();
            DefaultAssistantTask assistantTask = createAssistantTask(assistantId);
            try {
                assistant = Assistants.get().createAssistant(assistantId, agentId, assistantTask, additionalRuntimeDatas);
                if (assistant instanceof IManualAssistant) {
                    throw new IllegalStateException("Manual Assistant is not supported in chat view");
                }
            } catch (Throwable e) {
                assistantTask.onError(e);
                assistantTask.finishResponse();
                throw e;

            }
        }
        return assistant;
    }

    /**
     * History is stored before disposal so the conversation survives. The field is not cleared
     * here; callers either reassign it or set it to null.
     */
    private void disposeAssistant() {
        if (assistant != null) {
            saveHistory(false);
            assistant.dispose();
        }
    }

    /**
     * With skipWorking true, nothing is stored while a task is working; history reads use this.
     * Disposal passes false and stores regardless.
     */
    private void saveHistory(boolean skipWorking) {
        if (assistant != null) {
            if (skipWorking && isWorking()) {
                return;
            }
            try {
                HistoryManager.getInst().store(assistant);
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
    }

    /**
     * Refreshes the live assistant's model, then sends the model name and label from the current
     * preferences to the page.
     */
    public void refreshPage() {
        try {
            if (assistant != null) {
                assistant.refreshModel();
            }
            AiAssistantConst.AiProvider aiProvider = AiAssistantPrefPage.getAiProvider();
            String model = AiAssistantPrefPage.getAiModel(aiProvider);
            String modelLabel = AiAssistantPrefPage.getAiModelLabel(aiProvider);
            widget.callUiFunction("ui_updateModel", Map.of("modelName", model, "modelLabel", modelLabel));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * The provider view is closed and the provider disposed first, and permission waits are
     * released unanswered. Running searches are then
     * interrupted through shutdownNow, and the session and browser are disposed. An abort is
     * tracked while the task still reports working or aborted; after that the assistant is saved
     * and disposed.
     */
    private void onDispose() {
        onContextProviderDispose();
        // Wakes every thread still waiting for a permission answer, so none stays blocked after
        // disposal.
        permissionLocks.values().forEach(Semaphore::release);
        try {
            contextSearchExecutor.shutdownNow();
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        try {
            if (assistantTaskSession != null) {
                assistantTaskSession.dispose();
                assistantTaskSession = null;
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        try {
            if (widget != null) {
                widget.dispose();
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        // The abort is tracked while the task still reports its state, before disposeAssistant
        // saves and disposes the assistant.
        if (assistant != null && shouldTrackUserAbort(assistant)) {
            AiPendoTracker.trackRequestAborted(assistant.getId());
        }
        disposeAssistant();
        assistantTaskSession = null;
    }

    /**
     * Titles are generated only when blank. The "Generating..." placeholder is set at once, so
     * later responses do not start a second generation.
     */
    private void updateTitle(IAssistant assist, String question) {
        IAssistantRuntimeConfiguration runtimeConfig = assist.getRuntimeConfig();
        if (runtimeConfig != null) {
            String title = runtimeConfig.getTitle();
            if (StringUtils.isBlank(title)) {// only generate title if it is blank
                runtimeConfig.setTitle("Generating...");
                new Thread(() -> {
                    // A temporary assistant whose id comes from the current milliseconds runs the
                    // title-generator agent silently on the question. The result becomes the title
                    // and is sent to the page on the UI thread.
                    String tempAssistantId = String.valueOf(System.currentTimeMillis());
                    IAssistant anotherAssistant = null;
                    try {
                        DefaultAssistantTask assistantTask = new DefaultAssistantTask(tempAssistantId, null);
                        assistantTask.setPendoChatId(assist.getId());
                        anotherAssistant = Assistants.get().createAssistant(tempAssistantId, "agent_titleGenerator", assistantTask, null);
                        anotherAssistant.setSilent(true);
                        Object result = anotherAssistant.handleQuestion(question);
                        if (result != null) {
                            String newTitle = result.toString();
                            runtimeConfig.setTitle(newTitle);
                            Display.getDefault().asyncExec(() -> {
                                assist.getAssistantTask().updateConversationTitle(newTitle);
                            });
                        }
                    } catch (Throwable e) {
                        // On failure, the title is reset to blank so a later response can try
                        // again. The temporary assistant is disposed in every case.
                        runtimeConfig.setTitle("");
                        throw new RuntimeException(e);
                    } finally {
                        if (anotherAssistant != null) {
                            anotherAssistant.dispose();
                        }
                    }
                }).start();
            }

        }
    }

    /**
     * Runs on a worker thread. When preview mode applies and the preview is disabled or ended, a
     * final response with the message and link is sent, and an exception ends the thread.
     * Otherwise it builds the question with context, prepares the assistant's session, records the
     * user message and starts the chat. Any failure makes the task report the error and finish.
     * When no assistant was created, the request is tracked as aborted instead.
     */
    private void doChat(Map t, boolean isAnswerClarification) {
        if (!IAiAssistantService.get().get().isAIAssistantGAEnabled()) {
            AIPreviewStatus status = QlikLLMInfoProvider.getAIFeaturePreviewStatus();
            if (status == AIPreviewStatus.DISABLED) {
                ResponseModel responseModel = QlikLLMInfoProvider.buildResponseModel(
                        Messages.getString("QlikAnswer.main.AI_preview_disabled_title"),
                        Messages.getString("QlikAnswer.main.AI_preview_disabled"), QlikLLMInfoProvider.getPreviewEndLink(),
                        Messages.getString("QlikAnswer.main.preview_learnMore"), true);
                this.onFinishResponse(responseModel);
                throw new IllegalStateException("AI Assistant service is not available or not enabled.");
            } else if (status == AIPreviewStatus.ENDED) {
                ResponseModel responseModel = QlikLLMInfoProvider.buildResponseModel(
                        Messages.getString("QlikAnswer.main.AI_preview_ended_title"),
                        Messages.getString("QlikAnswer.main.AI_preview_ended"), QlikLLMInfoProvider.getPreviewEndLink(),
                        Messages.getString("QlikAnswer.main.preview_learnMore"), true);
                this.onFinishResponse(responseModel);
                throw new IllegalStateException("AI Assistant service is not available or not enabled.");
            }
        }

        IAssistant assist = null;
        try {
            Map<String, Object> params = (Map<String, Object>) t;
            String message = (String) params.get("message");
            String displayMessage = (String) params.getOrDefault("displayMessage", message);
            String assistantId = (String) params.getOrDefault("assistantId", "N/A");
            String replyToAgentStackText = null;
            String replyToAgentNodeId = (String) params.getOrDefault("replyToAgentId", null);
            String replyToAgentLabel = (String) params.getOrDefault("replyToAgentLabel", null);
            List<String> replyToAgentStack = new LinkedList<>();
            // Example: parent stack ["a", "b"] and node "c" give "a -> b -> c".
            // Without a node id it stays null.
            if (StringUtils.isNotBlank(replyToAgentNodeId)) {
                List<String> parentAgentStack = (List<String>) params.getOrDefault("replyToAgentParentStack", null);
                if (parentAgentStack != null) {
                    replyToAgentStack.addAll(parentAgentStack);
                }
                replyToAgentStack.add(replyToAgentNodeId);
                replyToAgentStackText = String.join(" -> ", replyToAgentStack);
            }
            List<Map<String, String>> contexts = (List<Map<String, String>>) params.get("contexts");

            AiAssistantService serv = AiAssistantService.get();
            FocusedItems focusedItems = serv.getFocusedItems();
            // The shared focused items get this widget's manual selections again for each message,
            // replacing those from any earlier message.
            focusedItems.clearManualItems();

            synchronized (manualItemsMap) {
                focusedItems.addManualItems(manualItemsMap);
            }

            String context = buildFocusedItemsContext(contexts, focusedItems);
            List<IFocusedItem> attachedFocusedItems = resolveAttachedFocusedItems(contexts, focusedItems);
            // Variable markers are replaced in the text sent to the assistant. The display message
            // and the tracked prompt keep the original text.
            String resolvedMessage = VariableMarkers.substitute(message);

            assist = getAssistant(assistantId);
            assist.checkRuntimeConfiguration();
            IAssistantRuntimeConfiguration runtimeConfig = assist.getRuntimeConfig();

            List<String> recommendedAgents = (List<String>) params.get("recommendedAgents");
            List<String> runtimeConfigRecommendAgents = ((AssistantRuntimeConfiguration) runtimeConfig)
                    .getRecommendedAgents();
            // Cleared first so each message's recommendations replace those of the previous
            // message. The widget's own agent is never added.
            runtimeConfigRecommendAgents.clear();
            if (recommendedAgents != null) {
                recommendedAgents.forEach(agentId -> {
                    if (StringUtils.equals(this.agentId, agentId)) {
                        return;
                    }
                    runtimeConfigRecommendAgents.add(agentId);
                });
            }

            String questionWithContext = null;
            // For example, message "Explain" with context "X" becomes
            // "Explain\n\n<context>\nX\n</context>\n". Without context, the resolved message is
            // used alone.
            if (StringUtils.isNotBlank(context)) {
                questionWithContext =

                        String.format("%s\n\n<context>\n%s\n</context>\n", resolvedMessage, context);
            } else {
                questionWithContext = resolvedMessage;
            }

            lastMessageSentTime = getTime();
            // The modification period starts at the first message after the last keep or revert
            // and is not moved by later messages.
            if (StringUtils.isBlank(lastModificationMadeTime)) {
                lastModificationMadeTime = lastMessageSentTime;
            }
            IAssistantTaskSession taskSession = runtimeConfig.getAssistantTaskSession();
            taskSession.shareDataInAgentic("Message sent time", lastMessageSentTime);
            // Rebuilt for each message, so only the files and folders currently selected as manual
            // context are allowed.
            initFileAccessWhiteList(taskSession);

            List<String> tempNotes = assist.getTempNotes();
            // Pending notes, such as keep or revert notices, are shared as one block with one note
            // per line.
            if (!tempNotes.isEmpty()) {
                String notes = "%s\n".formatted(String.join("\n", tempNotes));
                taskSession.shareDataInAgentic("User action notification", notes);
            }

            focusedItems.setInput(questionWithContext);
            runtimeConfig.updateFocusedItems(focusedItems == null ? null : focusedItems.clone());
            assist.setReplyToAgentStack(replyToAgentStackText);

            try {
                String entryPoint = (String) params.getOrDefault("askType", "chat");
                String entryPointDescription = (String) params.getOrDefault("entryPointDescription", null);
                // Suggestion-card entries, in any letter case, are tracked as "prompt_card".
                if (entryPoint.toLowerCase().equals("chatsuggestionitem")) {
                    entryPoint = "prompt_card";
                }
                List<String> tools = null;
                if (assist != null && assist.getRuntimeConfig() instanceof AssistantRuntimeConfiguration) {
                    IAssistantTask task = ((AssistantRuntimeConfiguration) assist.getRuntimeConfig()).getAssistantTask();
                    if (task instanceof DefaultAssistantTask) {
                        tools = ((DefaultAssistantTask) task).getExecutingTools();
                    }
                }
                AiPendoTracker.trackPromptSubmitted(
                        assistantId, message, questionWithContext, null, tools, null, entryPoint, entryPointDescription);
            } catch (Throwable pt) {
                ExceptionHandler.process(pt);
            }
            StudioChatMemoryProvider chatMemoryProvider = ((AssistantRuntimeConfiguration) runtimeConfig).getChatMemoryProvider();
            if (!isAnswerClarification) {
                // displayMessage defaults to the raw message. Clarification answers are not stored
                // here, because their answers were already recorded on the clarification.
                chatMemoryProvider.addUserMessage(displayMessage, attachedFocusedItems, replyToAgentNodeId, replyToAgentLabel);
            }
            assist.handleChat(context, resolvedMessage);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            if (assist != null) {
                IAssistantTask assistantTask = ((AssistantRuntimeConfiguration) assist.getRuntimeConfig()).getAssistantTask();
                if (assistantTask != null) {
                    assistantTask.onError(e);
                    assistantTask.finishResponse();
                }
            } else {
                try {
                    String assistantId = (String) t.getOrDefault("assistantId", "N/A");
                    AiPendoTracker.trackRequestAborted(assistantId, "exception");
                } catch (Throwable pt) {
                    ExceptionHandler.process(pt);
                }
            }
        }
    }

    /**
     * Returns silently for a null or blank question. It throws when no token is present and
     * cancels when the user declines to start a new chat. Otherwise it asks the page to start the
     * chat; the confirmation is asked before the blank check.
     */
    public void startNewChat(ChatbotAssistantQuestion question) throws Throwable {
        if (question == null) {
            return;
        }
        if (!hasValidToken()) {
            throw new IllegalStateException(Messages.getString("QlikAnswerWidget.newChat.invalidToken"));
        }
        boolean startInNewChat = question.isStartNewChat();
        if (startInNewChat) {
            if (!canStartNewChat(Map.of())) {
                throw new OperationCanceledException();
            }
        }

        String questionText = question.getQuestion();
        if (StringUtils.isBlank(questionText)) {
            return;
        }

        if (!startInNewChat) {
            if (assistant != null) {
                AbsAssistantTask assistantTask = assistant.getAssistantTask();
                if (assistantTask != null && assistantTask.isWorking()) {
                    // When continuing a conversation whose task is still working, the user is told
                    // to submit manually, but the request is still sent to the page.
                    Display.getDefault().asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            MessageDialog.openInformation(null, "",
                                    Messages.getString("QlikAnswerWidget.newChat.submitManually"));
                        }

                    });
                }
            }
        }

        String assistantId = question.getAssistantId();
        if (StringUtils.isNotBlank(assistantId) && !StringUtils.equals(agentId, assistantId)) {
            // For example, question "Fix job" with assistantId "x" becomes "Fix job\n\nUse agent
            // [x] handle my question.\n". No text is added when the id is blank or equals this
            // widget's agent.
            questionText = "%s\n\nUse agent [%s] handle my question.\n".formatted(questionText, assistantId);
        }

        String displayText = question.getLabel();
        if (StringUtils.isBlank(displayText)) {
            displayText = questionText;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("displayText", displayText);
        args.put("questionText", questionText);
        if (StringUtils.isNotBlank(assistantId)) {
            args.put("recommendedAgents", List.of(assistantId));
        }
        args.put("startInNewChat", startInNewChat);

        args.put("askType", "studioAction");

        String entryPointDescription = displayText;
        if (StringUtils.isNotBlank(assistantId)) {
            // The entry description joins the display text and the assistant id with "_", such as
            // "Label_x", or is just the id when the label is blank.
            entryPointDescription = StringUtils.isNotBlank(entryPointDescription) ? entryPointDescription + "_" + assistantId : assistantId;
        }
        args.put("entryPointDescription", entryPointDescription);

        widget.callUiFunction("ui_startNewChat", args);
    }

    /**
     * Local files are added with FALSE and local folders with TRUE. Other item types add nothing.
     * The values are copied under the map's lock before the loop.
     */
    private void initFileAccessWhiteList(IAssistantTaskSession taskSession) {
        taskSession.clearFileAccessWhiteList();
        List<IFocusedItem> items;
        synchronized (manualItemsMap) {
            items = new ArrayList<>(manualItemsMap.values());
        }
        for (IFocusedItem item : items) {
            if (item.getObjectType() == IFocusedItem.Types.LocalFile) {
                taskSession.addFileAccessWhiteList((String) item.getFocusedObject().get(IFocusedItem.Keys.id), Boolean.FALSE);
            } else if (item.getObjectType() == IFocusedItem.Types.LocalFolder) {
                taskSession.addFileAccessWhiteList((String) item.getFocusedObject().get(IFocusedItem.Keys.id), Boolean.TRUE);
            }
        }
    }

    /**
     * Local date and time, formatted with TIME_PATTERN using English day names.
     */
    private String getTime() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TIME_PATTERN, Locale.ENGLISH);
        String time = LocalDateTime.now().format(formatter);
        return time;
    }

    /**
     * Routes the task's browser callbacks to this widget. Intermediate responses go out with done
     * false and the final one with done true.
     */
    private DefaultAssistantTask createAssistantTask(String assistantId) {
        return new DefaultAssistantTask(assistantId, new IBrowserUiHandler() {

            @Override
            public void updateTitle(String title) {
                QlikAnswerWidget.this.updateUiTitle(title);
            }

            @Override
            public void updateResponse(ResponseModel resp) {
                QlikAnswerWidget.this.updateAssistantResponse(resp, false);
            }

            @Override
            public void finishResponse(ResponseModel resp) {
                QlikAnswerWidget.this.onFinishResponse(resp);
            }

            @Override
            public void showModificationDetails(AssistantTaskSession session) {
                QlikAnswerWidget.this.showModificationReviewOnUI(session);
            }

            @Override
            public void askUserForClarification(Clarification clarification) {
                QlikAnswerWidget.this.askUserForClarificationInChat(clarification);
            }

            @Override
            public ChatFilePermission requestFilePermission(ChatFilePermission request) {
                return QlikAnswerWidget.this.onRequestFilePermission(request);
            }
        });
    }

    private void onFinishResponse(ResponseModel resp) {
        updateAssistantResponse(resp, true);
    }

    /**
     * An entry whose "focused" is "true" (in any letter case) is looked up among the automatic
     * items. One whose source is the provider is looked up in the cache. Missing ids and other
     * entries are skipped.
     */
    private List<IFocusedItem> resolveAttachedFocusedItems(List<Map<String, String>> contexts, FocusedItems focusedItems) {
        List<IFocusedItem> resolved = new ArrayList<>();
        if (contexts == null || contexts.isEmpty()) {
            return resolved;
        }
        Map<String, IFocusedItem> focusedItemsById = indexAutomaticallyFocusedItemsById(focusedItems);
        contexts.forEach(context -> {
            String id = String.valueOf(context.getOrDefault("id", ""));
            if (Boolean.valueOf(String.valueOf(context.getOrDefault("focused", "")))) {
                IFocusedItem focusedItem = focusedItemsById.get(id);
                if (focusedItem != null) {
                    resolved.add(focusedItem);
                }
            } else if (CONTEXT_PROVIDER.equals(String.valueOf(context.getOrDefault("source", "")))) {
                IFocusedItem providerItem = providerContextItemCache.get(id);
                if (providerItem != null) {
                    resolved.add(providerItem);
                }
            }
        });
        return resolved;
    }

    /**
     * Joins context prompts with a blank line, so prompts "A" and "B" give "A\n\nB". A focused
     * item that cannot be found is logged and skipped. A focused item with a blank prompt is
     * logged but still appended. A provider item with a blank prompt is logged and skipped. Any
     * other entry is appended as the map's text form.
     */
    private String buildFocusedItemsContext(List<Map<String, String>> contexts, FocusedItems focusedItems) {
        StringBuilder contextStr = new StringBuilder();
        Map<String, IFocusedItem> focusedItemsById = indexAutomaticallyFocusedItemsById(focusedItems);
        contexts.forEach(context -> {
            if (Boolean.valueOf(String.valueOf(context.getOrDefault("focused", "")))) {
                String id = String.valueOf(context.getOrDefault("id", ""));
                IFocusedItem focusedItem = focusedItemsById.get(id);
                if (focusedItem == null) {
                    ExceptionHandler.process(new Exception(String.format("Can't find focused item with id %s", id)));
                    return;
                }
                if (!contextStr.isEmpty()) {
                    contextStr.append("\n\n");
                }
                String contextPrompt = focusedItem.getContextPrompt();
                if (StringUtils.isBlank(contextPrompt)) {
                    ExceptionHandler.process(new Exception(String.format("Prompt is empty: %s", focusedItem.getLabel())));
                }
                contextStr.append(contextPrompt);
                return;
            }

            if (CONTEXT_PROVIDER.equals(String.valueOf(context.getOrDefault("source", "")))) {
                String id = String.valueOf(context.getOrDefault("id", ""));
                IFocusedItem providerItem = providerContextItemCache.get(id);
                if (providerItem == null) {
                    ExceptionHandler.process(new Exception(String.format("Can't find provider context item with id %s", id)));
                    return;
                }
                String contextPrompt = providerItem.getContextPrompt();
                if (StringUtils.isBlank(contextPrompt)) {
                    ExceptionHandler.process(new Exception(String.format("Prompt is empty: %s", providerItem.getLabel())));
                    return;
                }
                if (!contextStr.isEmpty()) {
                    contextStr.append("\n\n");
                }
                contextStr.append(contextPrompt);
                return;
            }

            if (!contextStr.isEmpty()) {
                contextStr.append("\n\n");
            }
            contextStr.append(context);
        });
        return contextStr.toString();
    }

    /**
     * Sends the new conversation title to the page and logs any failure.
     */
    private void updateUiTitle(String title) {
        try {
            widget.callUiFunction("ui_updateTitle", Map.of("title", title));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    public void showMessage(int type, String title, String msg) {
        showMessage(type, title, msg, null, null, null, false);
    }

    /**
     * The type travels as text. A null message is replaced by a pointer to the log, and null link
     * fields are left out. closable is sent as "true" or "false".
     */
    public void showMessage(int type, String title, String msg, String linkDesc, String linkText, String linkUrl, boolean closable) {
        try {
            if (msg == null) {
                msg = "No details, please check log for more details.";
            }
            Map<String, String> data = new HashMap<>();
            data.put("type", String.valueOf(type));
            if (title != null) {
                data.put("title", title);
            }
            data.put("message", msg);
            if (linkDesc != null) {
                data.put("linkDesc", linkDesc);
            }
            if (linkText != null) {
                data.put("linkText", linkText);
            }
            if (linkUrl != null) {
                data.put("linkUrl", linkUrl);
            }
            data.put("closable", String.valueOf(closable));

            widget.callUiFunction("studio_show_message", data);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    public void showMessage(String id, String title, String msg) {
        try {
            // a blank id is sent as null, which Map.of does not accept
            Map<String, Object> data = new HashMap<>();
            data.put("id", StringUtils.isBlank(id) ? null : id);
            // Null titles and messages are sent as empty strings, and this variant is always
            // closable.
            data.put("title", title == null ? "" : title);
            data.put("message", msg == null ? "" : msg);
            data.put("closable", true);
            widget.callUiFunction("studio_show_message", data);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    public void setQCSTokenStatus(boolean isValid) {
        try {
            widget.callUiFunction("studio_login_status", Map.of("hasValidToken", isValid));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    public void setInputBoxEnabled(boolean enabled) {
        try {
            widget.callUiFunction("set_input_box_enabled", Map.of("enabled", enabled));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Acts only when general availability is off. An ended or disabled preview shows a
     * non-closable message with a learn-more link. The input box stays enabled only while the
     * preview status is ENABLED.
     */
    public void checkSystemMessage() {
        if (!QlikLLMInfoProvider.isAIAssistantGAEnabled()) {
            AIPreviewStatus status = QlikLLMInfoProvider.getAIFeaturePreviewStatus();
            if (status == AIPreviewStatus.ENDED) {
                showMessage(1, Messages.getString("QlikAnswer.main.AI_preview_ended_title"),
                        Messages.getString("QlikAnswer.main.AI_preview_ended"), null,
                        Messages.getString("QlikAnswer.main.preview_learnMore"),
                        QlikLLMInfoProvider.getPreviewEndLink(), false);
            } else if (status == AIPreviewStatus.DISABLED) {
                showMessage(1, Messages.getString("QlikAnswer.main.AI_preview_disabled_title"),
                        Messages.getString("QlikAnswer.main.AI_preview_disabled"), null,
                        Messages.getString("QlikAnswer.main.preview_learnMore"),
                        QlikLLMInfoProvider.getPreviewEndLink(), false);
            }
            setInputBoxEnabled(AIPreviewStatus.ENABLED == status);
        }
    }

    public void setWindowMode(int mode) {
        try {
            widget.callUiFunction("studio_change_window_mode", Map.of("value", mode));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Drops all per-conversation state. The session is disposed, an unfinished request is tracked
     * as aborted, and the analytics session is cleared. Permission waits are released unanswered;
     * modification times, manual items and cached provider items are dropped, and the assistant is
     * saved to history and disposed.
     */
    private void resetAssistant() {
        if (this.assistantTaskSession != null) {
            this.assistantTaskSession.dispose();
            this.assistantTaskSession = null;
        }
        if (assistant != null) {
            try {
                if (shouldTrackUserAbort(assistant)) {
                    AiPendoTracker.trackRequestAborted(assistant.getId());
                }
                AiPendoTracker.clearSession(assistant.getId());
            } catch (Throwable pt) {
                ExceptionHandler.process(pt);
            }
        }
        this.permissionLocks.values().forEach(Semaphore::release);
        this.permissionLocks.clear();
        this.lastModificationMadeTime = null;
        this.lastMessageSentTime = null;
        disposeAssistant();
        // Cleared after disposal so the next getAssistant call always creates a fresh assistant.
        this.assistant = null;
        try {
            manualItemsMap.clear();
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        // Cached provider items are dropped, so ids from earlier searches no longer resolve.
        providerContextItemCache.clear();
    }

    public IAssistant getCurAssistant() {
        return this.assistant;
    }

    /**
     * False when there is no assistant or no task.
     */
    private boolean isWorking() {
        if (this.assistant != null) {
            AbsAssistantTask assistantTask = this.assistant.getAssistantTask();
            if (assistantTask != null) {
                return assistantTask.isWorking();
            }
        }
        return false;
    }

    /**
     * True when the task is still working or has already been aborted. A missing assistant or task
     * gives false.
     */
    private boolean shouldTrackUserAbort(IAssistant assistant) {
        if (assistant == null) {
            return false;
        }
        AbsAssistantTask task = assistant.getAssistantTask();
        if (task == null) {
            return false;
        }
        if (!task.isWorking() && !task.isAborted()) {
            return false;
        }
        return true;
    }

}
