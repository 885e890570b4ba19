package org.talend.studio.ai.assistant.extension.model.reserved;

import dev.langchain4j.agentic.agent.ErrorRecoveryResult;
import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.agentic.internal.AgentInvocationArguments;
import dev.langchain4j.agentic.internal.AgentInvoker;
import dev.langchain4j.agentic.scope.AgenticScope;
import dev.langchain4j.agentic.scope.AgenticScopeRegistry;
import dev.langchain4j.agentic.scope.DefaultAgenticScope;
import dev.langchain4j.model.chat.StreamingChatModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.ai.IAiAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.AgentOptions;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.StreamingEventListenerDispatcher;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.AgenticLogListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.IStreamingEventListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbortTaskError;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentInvocationException;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioMethodAgentInvoker;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.IAssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.IFocusedItems;
import org.talend.studio.ai.assistant.extension.task.IAssistantProgressMonitor;
import org.talend.studio.ai.assistant.extension.tool.reserved.IToolExecutionListener;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.HumanInLoopTools;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.llm.AgenticErrorHandler;
import org.talend.studio.ai.assistant.llm.AgenticErrorInspector;
import org.talend.studio.ai.assistant.llm.DynamicStreamingChatModel;
import org.talend.studio.ai.assistant.llm.LLmModelFactory;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.service.AiAssistantService;
import org.talend.studio.ai.assistant.service.FocusedItems;
import org.talend.studio.ai.assistant.util.CommonUtils;

public class AssistantRuntimeConfiguration implements IAssistantRuntimeConfiguration, Cloneable {

    private AssistantGlobalConfiguration globalConfig;

    private final AtomicReference<StreamingChatModel> streamingChatModel = new AtomicReference<>();

    /**
     * Stable proxy that always dereferences {@link #streamingChatModel}, so a rebuild through
     * {@link #refreshStreamingChatModel()} is observed by every consumer holding it.
     */
    private final StreamingChatModel dynamicStreamingChatModel =
            new DynamicStreamingChatModel(streamingChatModel::get);

    /**
     * Token refresh outcome shared across clones, so concurrent refresh requests run the refresh only once until
     * reset.
     */
    private final AtomicReference<Boolean> tokenRefreshOutcome = new AtomicReference<>();

    private Map<String, AgentExecutor> agentExecutors = new HashMap<>();

    private LinkedList<String> agentInitStack = new LinkedList<>();

    private AgenticLogListener agenticLogListener;

    private StudioChatMemoryProvider chatMemoryProvider;

    private final Map<String, Integer> retryAttempts = new ConcurrentHashMap<>();

    private StreamingEventListenerDispatcher streamingEventListener;

    private IToolExecutionListener toolExecutionListener;

    private IAssistant assistant;

    private AbsAssistantTask assistantTask;

    private AssistantTaskSession assistantTaskSession;

    private TokenUsageParser usageParser;

    private String additionalRequirements;

    private AgenticScope agenticScope;

    private HumanInLoopTools humanInLoopTools = new HumanInLoopTools();

    public static final String SCOPE_AGENT = "SCOPE_AGENT";

    public static final String SCOPE_TOOL = "SCOPE_TOOL";

    private Map<String, Object> injectableObjects = new HashMap<>();

    private Map<String, Object> customInjectableObjects = new HashMap<>();

    private boolean supportBreak = false;

    private IFocusedItems focusedItems;

    private Set<ChatFilePermission.Operation> allowedFileOperations = new HashSet<>();

    private List<String> recommendedAgents = new LinkedList<>();

    private String title;

    private Set<String> recordedRecommendedAgents = new HashSet<>();
    
    private AgenticErrorHandler agenticErrorHandler;

    public AssistantRuntimeConfiguration(AssistantGlobalConfiguration globalConfig, IAssistant assistant,
            AssistantTaskSession assistantTaskSession, AbsAssistantTask assistantTask, Map<String, Object> additionalInjectableDatas) {
        this.globalConfig = globalConfig;
        this.assistant = assistant;
        this.assistantTaskSession = assistantTaskSession;
        this.assistantTask = assistantTask;

        if (additionalInjectableDatas != null) {
            this.customInjectableObjects.putAll(additionalInjectableDatas);
        }

        init();

        if (this.assistantTask != null) {
            this.assistantTask.setUsageParser(this.usageParser);
        }
    }

    public static StreamingChatModel getStreamingChatModel(StreamingEventListenerDispatcher streamingEventListener) {
        return LLmModelFactory.get().buildDefaultStreamingLLM(true, new IStreamingEventListener() {

            @Override
            public void onPartialResponse(Object response) {
                streamingEventListener.onPartialResponse(response);
            }

            @Override
            public void onComplete() {
                streamingEventListener.onComplete();
            }

            @Override
            public void onError(Throwable error) {
                streamingEventListener.onError(error);
            }
        });
    }

    public Object getData(String key, String scope) {
        if ("___AdditionalRequirements".equals(key)) {
            return this.additionalRequirements;
        }
        if ("___SharedDataInAgentic".equals(key)) {
            AssistantTaskSession taskSession = getAssistantTaskSession();
            if (taskSession != null) {
                Map<String, Object> sharedDataInAgentic = taskSession.getSharedDataInAgentic();
                if (sharedDataInAgentic != null && !sharedDataInAgentic.isEmpty()) {
                    try {
                        return ExtensionUtils.objMapper.writeValueAsString(sharedDataInAgentic);
                    } catch (Throwable e) {
                        ExceptionHandler.process(e);
                        return "";
                    }
                }
            }
            return "";
        }

        Object value = this.customInjectableObjects.get(key);
        if (value == null) {
            value = this.injectableObjects.get(key);
        }
        return value;
    }

    public Object updateData(String key, Object value) {
        if (value == null) {
            return this.injectableObjects.remove(key);
        }
        return this.injectableObjects.put(key, value);
    }

    public <T> T getData(Class<T> type, String scope) {
        if (IAssistantTaskSession.class.equals(type)) {
            return (T) this.assistantTaskSession;
        } else if (IAssistantProgressMonitor.class.equals(type)) {
            return (T) this.assistantTask;
        } else {
            T injectableObj = getValueFromType(type, this.customInjectableObjects.values());
            if (injectableObj != null) {
                return injectableObj;
            }
            return getValueFromType(type, this.injectableObjects.values());
        }

    }

    /**
     * Returns the first object of exactly the given type, otherwise the first one assignable to it.
     */
    private <T> T getValueFromType(Class<T> type, Collection<Object> objs) {
        for (Object injectableObj : objs) {
            if (injectableObj.getClass().equals(type)) {
                return (T) injectableObj;
            }
        }
        for (Object injectableObj : objs) {
            if (type.isAssignableFrom(injectableObj.getClass())) {
                return (T) injectableObj;
            }
        }
        return null;
    }

    public List<String> getRecommendedAgents() {
        return recommendedAgents;
    }

    public List<String> calcAllRecommendedAgentIds() {
        Set<String> agents = new LinkedHashSet<>();
        agents.addAll(this.recommendedAgents);
        FocusedItems focusedItems = ((AiAssistantService) IAiAssistantService.get().get()).getFocusedItems();
        List<String> calculateRecommendedAgentIds = this.globalConfig.getLoaders().calculateRecommendedAgentIds(focusedItems);
        if (calculateRecommendedAgentIds != null) {
            agents.addAll(calculateRecommendedAgentIds);
        }
        this.recordedRecommendedAgents.addAll(agents);
        return new LinkedList<>(agents);
    }

    public Set<String> getRecordedRecommendedAgents() {
        return recordedRecommendedAgents;
    }

    public synchronized Map<String, AgentExecutor> getAgentExecutors(String... agentIds) {
        Map<String, AgentExecutor> agentExecutorsMap = new LinkedHashMap<>();
        for (String agentId : agentIds) {
            AgentExecutor agentExecutor = this.agentExecutors.get(agentId);
            IAgentBuilder agentBuilder = null;
            if (this.agentInitStack.contains(agentId)) {
                throw new IllegalStateException(
                        "Agent loop reference is detected: %s".formatted(String.join(" -> ", this.agentInitStack)));
            }
            try {
                this.agentInitStack.push(agentId);
                if (agentExecutor == null) {
                    AssistantLoaders loaders = this.globalConfig.getLoaders();
                    agentBuilder = loaders.getAgentBuilder(agentId);
                    if (agentBuilder != null) {
                        agentExecutor = agentBuilder.buildAgent(this);
                    }
                }
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            } finally {
                if (agentExecutor != null && agentBuilder != null) {
                    this.agentExecutors.put(agentId, agentExecutor);

                    var agentListeners = agentBuilder.getAgentListeners();
                    if (agentListeners != null) {
                        IAgentDefinition newAgentDefinition = agentBuilder.getAgentDefinition();
                        String id = getAgentInstanceId(agentExecutor);
                        agentListeners.forEach(listener -> listener.onCreated(newAgentDefinition, id));
                    }
                }
                this.agentInitStack.pop();
                if (agentExecutor == null) {
                	throw new RuntimeException("Agent " + agentId + " not found.");
                } else {
                	agentExecutorsMap.put(agentId, agentExecutor);
                }
            }
        }
        return agentExecutorsMap;
    }

    public synchronized Map<String, AgentExecutor> disposeAgentExecutors(String... agentIds) {
        Map<String, AgentExecutor> disposeAgentExecutorsMap = new LinkedHashMap<>();

        AssistantLoaders loaders = this.getGlobalConfig().getLoaders();

        for (String agentId : agentIds) {
            try {
                AgentExecutor agentExecutor = this.agentExecutors.remove(agentId);
                if (agentExecutor != null) {
                    disposeAgentExecutorsMap.put(agentId, agentExecutor);

                    // invoke agent listener to notify
                    AgentInvoker agentInvoker = agentExecutor.agentInvoker();
                    if (agentInvoker instanceof StudioMethodAgentInvoker studioAgentInvoker) {
                        AgentAttrs agentAttrs = studioAgentInvoker.getAgentAttrs();
                        if (agentAttrs != null) {
                            IAgentDefinition agentDefinition = agentAttrs.agentDefinition();
                            if (agentDefinition != null) {
                                IAgentBuilder agentBuilder = loaders.getAgentBuilder(agentDefinition.getId());
                                if (agentBuilder != null) {
                                    List<IAgentListener> agentListeners = agentBuilder.getAgentListeners();
                                    if (agentListeners != null) {
                                        String id = getAgentInstanceId(agentExecutor);
                                        agentListeners.forEach(listener -> listener.onDisposed(agentDefinition, id));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }
        return disposeAgentExecutorsMap;
    }

    private String getAgentInstanceId(AgentExecutor agentExecutor) {
        return String.valueOf(agentExecutor.agent().hashCode());
    }

    public IToolExecutionListener getToolExecutionListener() {
        return toolExecutionListener;
    }

    public void setToolExecutionListener(IToolExecutionListener toolExecutionListener) {
        this.toolExecutionListener = toolExecutionListener;
    }

    public AgenticLogListener getAgenticLogListener() {
        return agenticLogListener;
    }

    public void setAgenticLogListener(AgenticLogListener agenticLogListener) {
        this.agenticLogListener = agenticLogListener;
    }

    public StudioChatMemoryProvider getChatMemoryProvider() {
        return chatMemoryProvider;
    }

    /**
     * Records a retry attempt for the given memory and agent, returning the new count.
     */
    public int nextRetryAttempt(Object memoryId, String agentName) {
        return this.retryAttempts.merge(retryKey(memoryId, agentName), 1, Integer::sum);
    }

    /**
     * Clears all retry bookkeeping and the recorded token refresh outcome.
     */
    public void resetRetryAttempts() {
        this.retryAttempts.clear();
        this.tokenRefreshOutcome.set(null);
    }

    private static String retryKey(Object memoryId, String agentName) {
        return memoryId + "\u0000" + agentName;
    }

    public void setChatMemoryProvider(StudioChatMemoryProvider chatMemoryProvider) {
        this.chatMemoryProvider = chatMemoryProvider;
    }

    /**
     * Returns the concrete streaming model currently in effect. The reference may change when
     * {@link #refreshStreamingChatModel()} rebuilds it; prefer {@link #getDynamicStreamingChatModel()}
     * for consumers that should follow such rebuilds.
     */
    public StreamingChatModel getStreamingChatModel() {
        return this.streamingChatModel.get();
    }

    public void setStreamingChatModel(StreamingChatModel streamingChatModel) {
        this.streamingChatModel.set(streamingChatModel);
    }

    /**
     * Returns a stable proxy that always resolves to the latest streaming model. Unlike {@link #getStreamingChatModel()},
     * the returned instance never changes and observes {@link #refreshStreamingChatModel()} rebuilds.
     */
    public StreamingChatModel getDynamicStreamingChatModel() {
        return this.dynamicStreamingChatModel;
    }

    /**
     * Rebuilds the streaming model and makes it current. Holders of the {@link #getDynamicStreamingChatModel()} proxy
     * observe the new model.
     */
    public void refreshStreamingChatModel() {
        setStreamingChatModel(getStreamingChatModel(getStreamingEventListener()));
    }

    /**
     * Runs the given refresh only once until {@link #resetRetryAttempts()}; later callers, including clones, reuse its
     * outcome.
     */
    public boolean refreshAccessTokenOnce(BooleanSupplier refresh) {
        Boolean outcome = this.tokenRefreshOutcome.get();
        if (outcome != null) {
            return outcome;
        }
        synchronized (this.tokenRefreshOutcome) {
            outcome = this.tokenRefreshOutcome.get();
            if (outcome == null) {
                outcome = refresh.getAsBoolean();
                this.tokenRefreshOutcome.set(outcome);
            }
            return outcome;
        }
    }

    public StreamingEventListenerDispatcher getStreamingEventListener() {
        return streamingEventListener;
    }

    public void setStreamingEventListener(StreamingEventListenerDispatcher streamingEventListener) {
        this.streamingEventListener = streamingEventListener;
    }

    public Map<String, AgentExecutor> getAgentExecutors() {
        return agentExecutors;
    }

    public String getAdditionalRequirements() {
        return additionalRequirements;
    }

    public void setAdditionalRequirements(String additionalRequirements) {
        this.additionalRequirements = additionalRequirements;
    }

    public AssistantGlobalConfiguration getGlobalConfig() {
        return globalConfig;
    }

    public void setGlobalConfig(AssistantGlobalConfiguration globalConfig) {
        this.globalConfig = globalConfig;
    }

    public TokenUsageParser getUsageParser() {
        return usageParser;
    }

    public void setUsageParser(TokenUsageParser usageParser) {
        this.usageParser = usageParser;
        if (this.assistantTask != null) {
            this.assistantTask.setUsageParser(usageParser);
        }
    }

    public AbsAssistantTask getAssistantTask() {
        return assistantTask;
    }

    public void setAssistantTask(AbsAssistantTask assistantTask) {
        this.assistantTask = assistantTask;
        if (assistantTask != null) {
            assistantTask.setUsageParser(this.usageParser);
        }
    }

    @Override
    public AssistantTaskSession getAssistantTaskSession() {
        return assistantTaskSession;
    }

    @Override
    public void updateFocusedItems(IFocusedItems focusedItems) {
        this.focusedItems = focusedItems;
    }

    @Override
    public IFocusedItems getFocusedItems() {
        return this.focusedItems;
    }

    public void setAssistantTaskSession(AssistantTaskSession assistantTaskSession) {
        this.assistantTaskSession = assistantTaskSession;
    }

    public IAssistant getAssistant() {
        return assistant;
    }

    public AgenticScope getAgenticScope() {
        return agenticScope;
    }

    public void setAgenticScope(AgenticScope agenticScope) {
        this.agenticScope = agenticScope;
    }

    private void init() {
        StreamingEventListenerDispatcher eventDispatcher = new StreamingEventListenerDispatcher();

        setAdditionalRequirements(LLmModelFactory.get().genAdditionalRequirements());
        setAgenticLogListener(new AgenticLogListener(this));
        setChatMemoryProvider(new StudioChatMemoryProvider(assistant.getAgentId()));
        setStreamingChatModel(getStreamingChatModel(eventDispatcher));
        setStreamingEventListener(eventDispatcher);
        setToolExecutionListener(getAssistantTask());
        setUsageParser(LLmModelFactory.get().buildTokenUsageParser());
    }

    public Map<String, Object> getCustomInjectableObjects() {
        return customInjectableObjects;
    }

    public void setCustomInjectableObjects(Map<String, Object> customInjectableObjects) {
        this.customInjectableObjects = customInjectableObjects;
    }

    public AgenticErrorHandler getAgenticErrorHandler() {
        if (agenticErrorHandler == null) {
            agenticErrorHandler = new AgenticErrorHandler(this);
        }
        return agenticErrorHandler;
    }

	@Override
    public AssistantRuntimeConfiguration clone() throws CloneNotSupportedException {
        return clone(true);
    }

    /**
     * Copies the assistant configuration object for sub agent executions
     * 
     * @param storeMemory whether the new memory provider is a temporary copy of the current one
     */
    public AssistantRuntimeConfiguration clone(boolean storeMemory) throws CloneNotSupportedException {
        AssistantRuntimeConfiguration cloned = (AssistantRuntimeConfiguration) super.clone();
        // have a separation of executors and agent init stack, for fresh reinit
        cloned.agentExecutors = new HashMap<>();
        cloned.agentInitStack = new LinkedList<>();
        cloned.allowedFileOperations = new HashSet<>(this.allowedFileOperations);
        cloned.recommendedAgents = new LinkedList<>(this.recommendedAgents);
        // use a new memory provider in cloned
        String agentId = null;
        if (this.chatMemoryProvider != null) {
            agentId = this.chatMemoryProvider.getAgentId();
        }
        if (storeMemory) {
            cloned.chatMemoryProvider = this.chatMemoryProvider.createTempProvider(agentId);
        } else {
            cloned.chatMemoryProvider = new StudioChatMemoryProvider(agentId);
        }
        return cloned;
    }

    public void dispose() {
        disposeAllAgentExecutors();
        this.allowedFileOperations.clear();
        this.recommendedAgents.clear();
    }

    public Set<ChatFilePermission.Operation> getAllowedFileOperations() {
        return allowedFileOperations;
    }

    public void disposeAllAgentExecutors() {
        disposeAgentExecutors(this.agentExecutors.keySet().toArray(new String[0]));
    }

    public void updateAgentScope(AgenticScope agentScope) {
        agentScope.writeState(AssistantRuntimeConfiguration.class.getName(), this);
    }

    public Map<String, Object> getInjectableObjects() {
        return this.injectableObjects;
    }

    public HumanInLoopTools getHumanInLoopTools() {
        return this.humanInLoopTools;
    }

    public boolean isSupportBreak() {
        return supportBreak;
    }

    public void setSupportBreak(boolean supportBreak) {
        this.supportBreak = supportBreak;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public static AssistantRuntimeConfiguration getRuntimeConfigFrom(AgenticScope agentScope) {
        return (AssistantRuntimeConfiguration) agentScope.readState(AssistantRuntimeConfiguration.class.getName());
    }

    public Object invokeAgent(String id, Map<String, Object> params, boolean shareScopeMemory, boolean enableHumanInLoop,
            boolean isManuallyInvoked, boolean printMessage) {
        AssistantRuntimeConfiguration runtimeConfig = null;
        if (shareScopeMemory) {
            runtimeConfig = this;
        } else {
            try {
                runtimeConfig = this.clone(printMessage);
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        DefaultAgenticScope agenticScope = (DefaultAgenticScope) runtimeConfig.getAgenticScope();
        AgentOptions agentOptions = null;

        // to restore back the default options of agents
        boolean backupEnableHumanInLoop = true;
        boolean backupManuallyInvokedAgent = false;

        try {
            Map<String, AgentExecutor> agentExecutors = runtimeConfig.getAgentExecutors(id);
            if (agentExecutors != null && !agentExecutors.isEmpty()) {
                if (agenticScope == null) {
                    AgenticScopeRegistry registry = new AgenticScopeRegistry(this.getClass().getName());
                    agenticScope = (DefaultAgenticScope) registry.createEphemeralAgenticScope();
                    runtimeConfig.setAgenticScope(agenticScope);
                    runtimeConfig.updateAgentScope(agenticScope);
                }
                agenticScope.writeStates(params);
                Object requestObj = params.getOrDefault("request", null);
                if (requestObj != null) {
                    agenticScope.writeState("request", requestObj);
                }
                AgentExecutor agentExecutor = agentExecutors.values().iterator().next();
                StudioMethodAgentInvoker agentInvoker = (StudioMethodAgentInvoker) agentExecutor.agentInvoker();
                AgentAttrs agentAttrs = agentInvoker.getAgentAttrs();
                agentOptions = agentAttrs.agentOptions();
                if (agentOptions != null) {
                    backupEnableHumanInLoop = agentOptions.isEnableHumanInLoopTools();
                    backupManuallyInvokedAgent = agentOptions.isManuallyInvokedAgent();

                    agentOptions.setEnableHumanInLoopTools(enableHumanInLoop);
                    agentOptions.setManuallyInvokedAgent(isManuallyInvoked);
                }

                IAgentDefinition agentDefinition = agentAttrs.agentDefinition();
                if (agentDefinition instanceof IAiAgentDefinition) {
                    agenticScope.writeState("___UserFocus", params.getOrDefault("___UserFocus", ""));
                }

                AgentInvocationArguments args = agentInvoker.toInvocationArguments(agenticScope);
                Object result = null;
                boolean isContinue = true;
                while (isContinue) {
                    isContinue = false;
                    if (getAssistantTask() != null) {
                        getAssistantTask().checkAborted();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new AbortTaskError();
                    }
                    
                    try {
                        result = agentInvoker.invoke(agenticScope,
                                agentExecutor.agent(),
                                args,
                                printMessage);
                    }catch (Throwable e) {
                        StudioAgentInvocationException ex = null;
                        if (e instanceof StudioAgentInvocationException invocEx) {
                            ex = invocEx;
                        } else {
                            AgenticErrorInspector.AgenticErrorInfo errorInfo = AgenticErrorInspector.inspect(e);
                            ex = new StudioAgentInvocationException(errorInfo.errorCode(), "Failed to invoke agent [%s], try again.\nCaused by: %s\n".formatted(id, CommonUtils.retrieveMessageFromException(e)),
                                    (e instanceof Exception excep) ? excep : new Exception(e));
                        } 
                       ErrorRecoveryResult recoveryResult = agenticScope.handleError(id, ex);
                       switch (recoveryResult.type()) {
                           case THROW_EXCEPTION -> throw e; 
                           case RETURN_RESULT -> result = recoveryResult.result();
                           case RETRY -> isContinue = true;
                           default -> {
                               // do nothing
                           }
                       }
                    }
                }
                return result;
            } else {
                throw new IllegalStateException("Agent " + id + " not found");
            }
        } finally {
            if (agentOptions != null) {
                agentOptions.setEnableHumanInLoopTools(backupEnableHumanInLoop);
                agentOptions.setManuallyInvokedAgent(backupManuallyInvokedAgent);
            }
            if (!shareScopeMemory) {
                runtimeConfig.dispose();
            }
        }
    }

}
