/*
 * Base assistant that binds one agent builder to its own runtime configuration and registers
 * itself in the global Assistants registry while it is alive. Before each run,
 * checkRuntimeConfiguration reuses or replaces the modification session, resets retry counters and
 * reloads model settings from preferences. reset and dispose tear down the task, the session, the
 * token usage, the chat memory and the agent executors. store and restore turn the chat memory,
 * temp notes, title, recommended agents and session shared data into an AssistantStorage and back
 * again. Shared-data values are kept only when they are simple types or restorable objects, and
 * restorers rebuild the restorable ones by id.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved;

import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.invocation.InvocationParameters;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.api.assistant.Assistants;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.IAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioMethodAgentInvoker;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.IRestorableObject;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.RestorerLoader;
import org.talend.studio.ai.assistant.extension.register.IRestorer;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.history.model.AssistantStorage;
import org.talend.studio.ai.assistant.history.model.SharedData;
import org.talend.studio.ai.assistant.llm.LLmModelFactory;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.pref.AiAssistantPrefPage;

public abstract class AbsExtensionAssistant implements IAssistant {

    private static final Logger log = Logger.getLogger(AbsExtensionAssistant.class);

    private String id;

    private final IAgentBuilder agentBuilder;

    private final AssistantRuntimeConfiguration runtimeConfig;

    private AssistantTaskSession modificationSession = null;

    private boolean disposed = false;

    private AgentAttrs agentAttrs;

    private String replyToAgentStack;

    private String chatSummary;

    private List<String> tempNotes = new LinkedList<>();

    private boolean silent = false;

    /**
     * The runtime configuration receives this instance, so it is built before the agent executor
     * is looked up. The lookup needs agentBuilder to be set first, because getAgentDefinition
     * reads it.
     */
    protected AbsExtensionAssistant(String id, IAgentBuilder agentBuilder, AssistantGlobalConfiguration globalConfig,
            AbsAssistantTask assistantTask, Map<String, Object> additionalInjectableDatas) {
        this.id = id;
        this.agentBuilder = agentBuilder;
        this.runtimeConfig = new AssistantRuntimeConfiguration(globalConfig, this, null, assistantTask,
                additionalInjectableDatas);
        AgentExecutor agentExecutor = getAgentExecutor();
        // The executor's invoker is cast to StudioMethodAgentInvoker, so a different invoker type
        // throws ClassCastException here and the assistant is never registered.
        agentAttrs = ((StudioMethodAgentInvoker) agentExecutor.agentInvoker()).getAgentAttrs();
        // Registration is the last step, so a constructor that throws leaves nothing in the
        // registry.
        Assistants.get().registerAssistant(this);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Private because the id changes only when a stored conversation is restored.
     */
    private void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public String getAgentId() {
        if (agentBuilder != null) {
            return agentBuilder.getId();
        }
        return null;
    }

    @Override
    public String getAgentName() {
        if (agentBuilder != null && agentBuilder.getAgentDefinition() != null) {
            return agentBuilder.getAgentDefinition().getName();
        }
        return null;
    }

    public String getChatSummary() {
        return chatSummary;
    }

    public void setChatSummary(String chatSummary) {
        this.chatSummary = chatSummary;
    }

    protected IAgentDefinition getAgentDefinition() {
        return agentBuilder.getAgentDefinition();
    }

    protected AgentAttrs getAgentAttributes() {
        return agentAttrs;
    }

    @Override
    public AssistantRuntimeConfiguration getRuntimeConfig() {
        return runtimeConfig;
    }

    /**
     * Each part is null-checked on its own, so a partly built configuration can still be reset.
     * The session is also detached from the configuration, so a later store sees no session.
     */
    private void resetRuntimeConfiguration() {
        IAssistantTask assistantTask = runtimeConfig.getAssistantTask();
        if (assistantTask != null) {
            assistantTask.abort();
        }

        AssistantTaskSession assistantTaskSession = runtimeConfig.getAssistantTaskSession();
        if (assistantTaskSession != null) {
            assistantTaskSession.dispose();
            runtimeConfig.setAssistantTaskSession(null);
        }

        TokenUsageParser usageParser = runtimeConfig.getUsageParser();
        if (usageParser != null) {
            usageParser.clear();
        }

        StudioChatMemoryProvider chatMemoryProvider = runtimeConfig.getChatMemoryProvider();
        if (chatMemoryProvider != null) {
            chatMemoryProvider.reset();
        }
    }

    /**
     * Either reloads the models of a valid existing session or replaces that session with a new
     * one, then starts the retry count again and picks up any preference changes made since the
     * last run.
     */
    @Override
    public void checkRuntimeConfiguration() {
        runtimeConfig.setAssistantTaskSession(getModificationSession());
        runtimeConfig.resetRetryAttempts();
        updatePreferenceSettings();
    }

    public AssistantTaskSession getModificationSessionRawData() {
        return modificationSession;
    }

    /**
     * @return the current session reloaded if it is still valid, otherwise a newly created one.
     */
    private AssistantTaskSession getModificationSession() {
        // An invalid session is disposed before it is replaced. A valid one keeps its id and
        // shared data but gets its models reloaded.
        if (modificationSession != null) {
            if (modificationSession.isValid()) {
                modificationSession.reloadModels();
                return modificationSession;
            } else {
                modificationSession.dispose();
            }
        }
        // Each new session gets a random UUID as its id and is remembered, so later calls reuse it
        // while it stays valid.
        modificationSession = new AssistantTaskSession(UUID.randomUUID().toString(), runtimeConfig);
        return modificationSession;
    }

    /**
     * Update preference settings used for agent configuration
     */
    private void updatePreferenceSettings() {
        runtimeConfig.refreshStreamingChatModel();
        LLmModelFactory modelFactory = LLmModelFactory.get();
        runtimeConfig.setAdditionalRequirements(modelFactory.genAdditionalRequirements());
    }

    protected InvocationParameters createInvocationParameters() {
        return InvocationParameters.from(AssistantTaskSession.createInvocationCommonParameters(getAgentAttributes()));
    }

    /**
     * Throws if no executor is registered for the agent id. When the map holds several, the one
     * returned depends on the map's iteration order.
     */
    protected AgentExecutor getAgentExecutor() {
        Map<String, AgentExecutor> agentExecutors = getRuntimeConfig().getAgentExecutors(getAgentDefinition().getId());
        if (agentExecutors == null || agentExecutors.isEmpty()) {
            throw new RuntimeException("Agent " + getAgentDefinition().getId() + " not found.");
        } else {
            AgentExecutor agentExecutor = agentExecutors.values().iterator().next();
            return agentExecutor;
        }
    }

    protected void clearAgents() {
        runtimeConfig.disposeAllAgentExecutors();
    }

    @Override
    public void refreshModel() {
        clearAgents();
    }

    @Override
    public void dispose() {
        // Resets before marking the assistant disposed and removing it from the registry, so the
        // teardown runs while it is still registered.
        reset();
        disposed = true;
        Assistants.get().unregisterAssistant(this);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void reset() {
        // The session is set to null so the next getModificationSession builds a new one.
        if (modificationSession != null) {
            modificationSession.dispose();
            modificationSession = null;
        }
        // A new list is assigned instead of clearing the old one, so a list already handed out
        // through getTempNotes or store is not emptied.
        tempNotes = new LinkedList<>();
        resetRuntimeConfiguration();
        clearAgents();
    }

    @Override
    public void clearMemory() {
        StudioChatMemoryProvider chatMemoryProvider = runtimeConfig.getChatMemoryProvider();
        if (chatMemoryProvider != null) {
            chatMemoryProvider.reset();
        }
    }

    @Override
    public void abort() {
        runtimeConfig.getAssistantTask().abort();
    }

    @Override
    public String getReplyToAgentStack() {
        return replyToAgentStack;
    }

    @Override
    public void setReplyToAgentStack(String replyToAgentStack) {
        this.replyToAgentStack = replyToAgentStack;
    }

    /**
     * Review contents are shown before any clarification is asked. The two clarification keys are
     * then set to null so the same request is not asked again on the next completion.
     */
    protected void onAssistantCompleteResponse(IAssistantTask assistantTask) {
        AssistantTaskSession assistantTaskSession = runtimeConfig.getAssistantTaskSession();

        Clarification clarification =
                (Clarification) assistantTaskSession.getSharedDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED);
        showReviewContents(assistantTask);
        if (clarification != null) {
            // Get the overall description from tool call
            Object descObj = assistantTaskSession.getSharedDataInTools(Clarification.KEY_CLARIFICATIONS_GLOBAL_DESCRIPTION);
            if (descObj != null) {
                String desc = descObj.toString();
                // A blank global description is ignored and the clarification keeps its own
                // overall description.
                if (StringUtils.isNotBlank(desc)) {
                    clarification.setOverallDescription(desc);
                }
            }

            // Ask user for all clarification details
            assistantTask.askUserForClarification(clarification);
            assistantTaskSession.shareDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED, null);
            assistantTaskSession.shareDataInTools(Clarification.KEY_CLARIFICATIONS_GLOBAL_DESCRIPTION, null);
        }
    }

    protected void showReviewContents(IAssistantTask assistantTask) {
        AssistantTaskSession taskSession = runtimeConfig.getAssistantTaskSession();

        // Changes are applied only for a session that is still valid and has pending
        // modifications, and the details are shown after the apply.
        if (taskSession != null && taskSession.isValid() && taskSession.hasModification()) {
            taskSession.apply();
            assistantTask.showModificationDetails(taskSession);
        }
    }

    @Override
    public AbsAssistantTask getAssistantTask() {
        return getRuntimeConfig().getAssistantTask();
    }

    @Override
    public List<String> getTempNotes() {
        return tempNotes;
    }

    @Override
    public void setTempNotes(List<String> tempNotes) {
        this.tempNotes = tempNotes;
    }

    /**
     * RESTORER entries are rebuilt by the restorer found by their restorer id. Other entries are
     * copied as they are. Null values, whether stored or restored, are skipped, so the key stays
     * absent from the map.
     */
    private static void restoreSharedData(SharedData sharedData, RestorerLoader restorerLoader, Map<String, Object> dataMap)
            throws Throwable {
        if (SharedData.ValueType.RESTORER == sharedData.getValueType()) {
            IRestorer restorer = restorerLoader.getRestorer(sharedData.getRestorerId());
            Object restoredData = restorer.restore(sharedData.getRestorerKey(), sharedData.getValue());
            if (restoredData != null) {
                dataMap.put(sharedData.getKey(), restoredData);
            }
        } else {
            Object value = sharedData.getValue();
            if (value != null) {
                dataMap.put(sharedData.getKey(), value);
            }
        }
    }

    /**
     * Simple types are stored directly and IRestorableObject values through the restorable form of
     * SharedData. Anything else is dropped and only logged when debug logging is on. A null value
     * throws at getClass, and the callers' catch passes that to ExceptionHandler.
     */
    private static void storeSharedData(String key, Object value, List<SharedData> storableSharedData) throws Throwable {
        if (ExtensionUtils.isSimpleType(value.getClass())) {
            storableSharedData.add(new SharedData(key, value));
        } else if (value instanceof IRestorableObject obj) {
            storableSharedData.add(new SharedData(key, obj));
        } else {
            if (ExtensionUtils.debugLog) {
                log.info("Data for %s can't be stored.".formatted(key));
            }
        }
    }

    /**
     * Shared data is saved only from a session that is still valid. Each entry is stored inside
     * its own try, so one entry that fails is reported and skipped while the rest are still saved.
     */
    @Override
    public AssistantStorage store() {
        AssistantRuntimeConfiguration assistantRuntimeConfiguration = getRuntimeConfig();

        StudioChatMemoryProvider chatMemoryProvider = assistantRuntimeConfiguration.getChatMemoryProvider();
        AssistantStorage assistantStorage = new AssistantStorage(getId(), getAgentId());
        assistantStorage.setChatMemory(chatMemoryProvider.store());
        assistantStorage.setTempNotes(tempNotes);
        assistantStorage.setLastPreferenceData(AiAssistantPrefPage.buildPreferencesMap());
        assistantStorage.setRecordedRecommendedAgents(assistantRuntimeConfiguration.getRecordedRecommendedAgents());
        AssistantTaskSession assistantTaskSession = assistantRuntimeConfiguration.getAssistantTaskSession();

        if (assistantTaskSession != null && assistantTaskSession.isValid()) {
            Map<String, Object> sharedDataInAgentic = assistantTaskSession.getSharedDataInAgentic();
            List<SharedData> storableSharedDataInAgentic = new LinkedList<>();
            // The empty list is attached before it is filled, so the storage holds whatever
            // entries were added even if some of them fail.
            assistantStorage.setSharedDataInAgentic(storableSharedDataInAgentic);
            sharedDataInAgentic.forEach((key, value) -> {
                try {
                    storeSharedData(key, value, storableSharedDataInAgentic);
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }
            });

            Map<String, Object> sharedDataInTools = assistantTaskSession.getSharedDataInTools();
            List<SharedData> storableSharedDataInTools = new LinkedList<>();
            assistantStorage.setSharedDataInTools(storableSharedDataInTools);
            sharedDataInTools.forEach((key, value) -> {
                try {
                    storeSharedData(key, value, storableSharedDataInTools);
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }
            });
        }

        // The title is chosen in this order: runtime title, then any title the new storage already
        // has, then "Not available". Example: a blank runtime title with no storage title gives
        // "Not available".
        String chatTitle = assistantRuntimeConfiguration.getTitle();
        if (StringUtils.isBlank(chatTitle)) {
            chatTitle = assistantStorage.getTitle();
            chatTitle = StringUtils.isBlank(chatTitle) ? "Not available" : chatTitle;

        }
        assistantStorage.setTitle(chatTitle);
        return assistantStorage;
    }

    @Override
    public void restore(AssistantStorage storage) {
        reset();
        setId(storage.getId());
        List<SharedData> sharedDataInAgentic = storage.getSharedDataInAgentic();
        List<SharedData> sharedDataInTools = storage.getSharedDataInTools();

        tempNotes = storage.getTempNotes();
        if (tempNotes == null) {
            tempNotes = new LinkedList<>();
        }

        // A session is created only when at least one shared-data list has entries, so restoring
        // an empty conversation leaves no session.
        if ((sharedDataInAgentic != null && !sharedDataInAgentic.isEmpty())
                || (sharedDataInTools != null && !sharedDataInTools.isEmpty())) {
            AssistantTaskSession assistantTaskSession = getModificationSession();
            if (assistantTaskSession != null) {
                RestorerLoader restorerLoader = getRuntimeConfig().getGlobalConfig().getLoaders().getRestorerLoader();
                if (sharedDataInAgentic != null) {
                    Map<String, Object> dataInAgentic = assistantTaskSession.getSharedDataInAgentic();

                    sharedDataInAgentic.forEach(sharedData -> {
                        try {
                            restoreSharedData(sharedData, restorerLoader, dataInAgentic);
                        } catch (Throwable e) {
                            ExceptionHandler.process(e);
                        }
                    });
                }

                if (sharedDataInTools != null) {
                    Map<String, Object> dataInTools = assistantTaskSession.getSharedDataInTools();
                    sharedDataInTools.forEach(sharedData -> {
                        try {
                            restoreSharedData(sharedData, restorerLoader, dataInTools);
                        } catch (Throwable e) {
                            ExceptionHandler.process(e);
                        }
                    });
                }
            }
        }

        AssistantRuntimeConfiguration assistantRuntimeConfig = getRuntimeConfig();
        assistantRuntimeConfig.setTitle(storage.getTitle());

        Set<String> recordedRecommendedAgents = storage.getRecordedRecommendedAgents();
        if (recordedRecommendedAgents != null) {
            // Recorded agents are added to the existing set rather than replacing it.
            assistantRuntimeConfig.getRecordedRecommendedAgents().addAll(recordedRecommendedAgents);
        }

        // Chat memory is rebuilt from storage and set last, replacing the provider that reset
        // cleared.
        StudioChatMemoryProvider restoredMemory = StudioChatMemoryProvider.restore(storage.getChatMemory());
        assistantRuntimeConfig.setChatMemoryProvider(restoredMemory);
    }

}
