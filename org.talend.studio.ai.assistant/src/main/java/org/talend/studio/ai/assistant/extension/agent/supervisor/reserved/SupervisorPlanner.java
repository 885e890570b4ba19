/*
 * Runs a supervisor agent as a planner. It asks a streaming language-model service for a plan of
 * agent tasks, queues the tasks, then hands them out one per `nextAction` call, each time writing
 * the task's arguments into the agentic scope and calling the named subagent. Each subagent answer
 * is added to the planner's chat memory. Several events stop the queue, start a new plan or end
 * the run early: an abort, a fatal or blocked notice from error recovery, a clarification request
 * left in the shared session data, a plan that asks for control back, and a pending reply
 * addressed to a specific agent. `setAgentAttrs` must be called before `init`, and `init` before
 * `nextAction`, because both read the agent options without a null check.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor.reserved;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.agentic.agent.AgentInvocationException;
import dev.langchain4j.agentic.agent.ErrorRecoveryResult;
import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.agentic.planner.Action;
import dev.langchain4j.agentic.planner.AgentArgument;
import dev.langchain4j.agentic.planner.AgentInstance;
import dev.langchain4j.agentic.planner.ChatMemoryAccessProvider;
import dev.langchain4j.agentic.planner.InitPlanningContext;
import dev.langchain4j.agentic.planner.Planner;
import dev.langchain4j.agentic.planner.PlanningContext;
import dev.langchain4j.agentic.scope.AgentInvocation;
import dev.langchain4j.agentic.scope.AgenticScope;
import dev.langchain4j.agentic.scope.DefaultAgenticScope;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.service.AiServiceContext;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.ParameterNameResolver;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.memory.ChatMemoryAccess;
import dev.langchain4j.service.tool.ToolProvider;
import dev.langchain4j.skills.Skill;
import dev.langchain4j.skills.Skills;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AITaskExecutor;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.StudioAiServiceRequestIssuedListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.StudioAiServiceResponseReceivedListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbortTaskError;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.IAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentInvocationException;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioMethodAgentInvoker;
import org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.LazySkillResource;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.skill.reserved.SkillBuilder;
import org.talend.studio.ai.assistant.extension.tool.reserved.ExtensionToolSpecifications;
import org.talend.studio.ai.assistant.extension.tool.reserved.StudioToolService;
import org.talend.studio.ai.assistant.extension.tool.reserved.ToolUtils;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.SupervisorPlannerTools;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel.AgentTask;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel.SupervisorPlan;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.llm.AgenticErrorHandler;
import org.talend.studio.ai.assistant.llm.AgenticErrorInspector;
import org.talend.studio.ai.assistant.llm.AgenticErrorMemoryWriter;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.llm.StudioHallucinatedToolNameStrategy;
import org.talend.studio.ai.assistant.util.CommonUtils;

public class SupervisorPlanner implements Planner, ChatMemoryAccessProvider {

    /**
     * Bundle-relative path of the planner's system prompt; `buildPlannerAgent` loads it and uses
     * an empty system message when the content is blank.
     */
    private static final String PROMPT_TEMPLATE_PATH = "resources/prompt/extension/supervisor/planner/template.md";

    /**
     * Session key under which the scope's full invocation history is shared for a task marked
     * response-as-request; it is set to null before every other task so a stale history is not
     * seen.
     */
    private static final String AGENT_INVOKATIONS = "*** Agents Invocations ***";

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private final StudioChatMemoryProvider chatMemoryProvider;
    /**
     * Cap on `nextAction` rounds counted by `loopCount`; the comparison uses the value before the
     * increment, so with a cap of 3 the fourth round ends the run through `doneAction`.
     */
    private final int maxAgentsInvocations;
    /**
     * When null, `init` reads the "request" state from the scope instead, with "" as the default.
     */
    private final Function<AgenticScope, String> requestGenerator;
    /**
     * Scope state key that `init` clears to null and that `doneAction` fills with the final
     * result; when null, neither write happens.
     */
    private final String outputKey;
    /**
     * Produces the result written by `doneAction`; when null, the last subagent response is used
     * instead.
     */
    private final Function<AgenticScope, Object> output;

    /**
     * Rounds taken since the last finish; `finishAssistantTask` resets it to 0, so a reused
     * planner starts counting again after every `done`.
     */
    private int loopCount = 0;

    /**
     * Keyed by the agent definition id returned by `getAgentId`, which is the name planned tasks
     * use to pick the agent to call.
     */
    private Map<String, AgentInstance> agentsMap;
    /**
     * Keyed by the framework's own agent id; used to translate invocation history entries back to
     * definition ids and names.
     */
    private Map<String, AgentExecutor> agentsMapWithOriginalId;
    /**
     * Comma-joined agent cards handed to the planner prompt; rebuilt only when `updateAgentList`
     * adds an id not seen before.
     */
    private String agentsList;
    /**
     * Request text computed at `init`; reused as the "request" parameter when a reply is sent
     * straight to another agent.
     */
    private String request;
    /**
     * Latest plan, or null after a failed plan or a stop; its return-control flag decides whether
     * an empty queue triggers another planning round.
     */
    private SupervisorPlan supervisorPlan;
    /**
     * Set via handleAgentInvocationException when the error recovery returned a
     * failure-notice shaped content. Consumed by the next
     * {@link #takeCallerNotice} call to stop the supervisor.
     */
    private String pendingCallerNotice;
    /**
     * FIFO of tasks from the current plan; cleared on every replan, stop, clarification or
     * planning failure.
     */
    private final Queue<AgentTask> plannedTasks = new LinkedList<>();

    /**
     * Task captured at `init`; `finishAssistantTask` completes it with an empty AI message unless
     * it was aborted.
     */
    private IAssistantTask curTask;

    private final AssistantRuntimeConfiguration runtimeData;
    private final SupervisorAgentBuilder agentBuilder;
    private final ISupervisorAgentDefinition agentDefinition;

    /**
     * Makes `internalInit` build the agent maps only once per planner instance, while the rest of
     * `init` runs on every call.
     */
    private boolean inited = false;

    /*
     * maxAgentsInvocations the maximum number of agent invocations
     * requestGenerator a function that generates a request sent to the planner AI service
     * output a function that returns the output returned to the caller of the supervisor
     */
    public SupervisorPlanner(AssistantRuntimeConfiguration runtimeData, SupervisorAgentBuilder agentBuilder,
            StudioChatMemoryProvider chatMemoryProvider, int maxAgentsInvocations, Function<AgenticScope, String> requestGenerator,
            String outputKey, Function<AgenticScope, Object> output) {
        this.runtimeData = runtimeData;
        this.agentBuilder = agentBuilder;
        // The supervisor's definition is read once here; its id feeds memory ids, error records,
        // token usage and self-exclusion checks.
        this.agentDefinition = agentBuilder.getAgentDefinition();
        this.chatMemoryProvider = chatMemoryProvider;
        this.maxAgentsInvocations = maxAgentsInvocations;

        this.requestGenerator = requestGenerator;
        this.outputKey = outputKey;
        this.output = output;
    }

    private static String toCard(AgentInstance agent) {
        List<String> agentArguments = agent.arguments().stream().filter(
                argument -> !argument.name().equals("@MemoryId") &&
                        !argument.name().startsWith("___") &&
                        !argument.name().startsWith("@AssistantRuntime:"))
                .map(SupervisorPlanner::argumentDescription).toList();
        return "{'" + getAgentId(agent) + "', '" + agent.description() + "', " + agentArguments + "}";
    }

    /**
     * Must be set before `init`, which dereferences its agent options; also supplies the
     * supervisor's definition for error records and invocation parameters.
     */
    private AgentAttrs agentAttrs;

    public void setAgentAttrs(AgentAttrs agentAttrs) {
        this.agentAttrs = agentAttrs;
    }

    private static String argumentDescription(AgentArgument arg) {
        return argumentDescription(arg.type(), arg.rawType(), arg.name());
    }

    /**
     * A null name yields an empty string, which still appears as an empty element in the agent's
     * argument list.
     */
    private static String argumentDescription(Type genericType, Class<?> type, String name) {
        if (name == null) {
            return "";
        } else {
            return name + ": " + typeDescription(genericType, type);
        }
    }

    /**
     * Builds a readable type signature recursively. The branch order matters: simple and numeric
     * types print their simple name, maps and collections describe their type arguments, and enums
     * list their constants, as in "enum(A | B)". Records list the parameters of their first
     * declared constructor, and any other class lists its declared fields as "{name: Type, ...}".
     * For example, List<Map<String, Integer>> gives "List<Map<String, Integer>>", assuming String
     * and Integer count as simple.
     */
    private static String typeDescription(Type genericType, Class<?> type) {
        if (ExtensionUtils.isSimpleType(type) || Number.class.isAssignableFrom(type)) {
            return type.getSimpleName();
        } else if (Map.class.isAssignableFrom(type)) {
            return mapTypeDescription(genericType, type);
        } else if (Collection.class.isAssignableFrom(type)) {
            // Any List subtype prints as "List", while other collections keep their own simple
            // name, such as "Set" or "HashSet".
            String collectionType = List.class.isAssignableFrom(type) ? "List" : type.getSimpleName();
            return collectionType + "<" + collectionElementDescription(genericType) + ">";
        } else if (type.isEnum()) {
            String enumValues = Stream.of(type.getEnumConstants())
                    .map(String::valueOf)
                    .collect(Collectors.joining(" | "));
            return "enum(" + enumValues + ")";
        } else {
            String fieldsDescription;
            if (type.isRecord()) {
                fieldsDescription = Stream.of(type.getDeclaredConstructors()[0].getParameters())
                        .map(p -> argumentDescription(p.getParameterizedType(), p.getType(), ParameterNameResolver.name(p)))
                        .collect(Collectors.joining(", "));
            } else {
                fieldsDescription = Stream.of(type.getDeclaredFields())
                        .map(f -> argumentDescription(f.getGenericType(), f.getType(), f.getName()))
                        .collect(Collectors.joining(", "));
            }
            return "{" + fieldsDescription + "}";
        }
    }

    /**
     * Only reached for Map types here, so the prefix is always "Map". A raw map, or one without
     * two type arguments, prints as "Map<Object, Object>".
     */
    private static String mapTypeDescription(Type genericType, Class<?> type) {
        String mapType = Map.class.isAssignableFrom(type) ? "Map" : type.getSimpleName();
        if (genericType instanceof ParameterizedType parameterizedType
                && parameterizedType.getActualTypeArguments().length > 1) {
            Type keyType = parameterizedType.getActualTypeArguments()[0];
            Type valueType = parameterizedType.getActualTypeArguments()[1];
            String keyDescription = typeDescription(keyType, rawClass(keyType));
            String valueDescription = typeDescription(valueType, rawClass(valueType));
            return mapType + "<" + keyDescription + ", " + valueDescription + ">";
        }
        return mapType + "<Object, Object>";
    }

    /**
     * Describes the first type argument, or returns "Object" for a raw collection.
     */
    private static String collectionElementDescription(Type genericType) {
        if (genericType instanceof ParameterizedType parameterizedType
                && parameterizedType.getActualTypeArguments().length > 0) {
            Type elementType = parameterizedType.getActualTypeArguments()[0];
            Class<?> elementClass = rawClass(elementType);
            return typeDescription(elementType, elementClass);
        }
        return "Object";
    }

    /**
     * Returns the class itself, or the raw class of a parameterized type; type variables,
     * wildcards and generic arrays fall back to Object.class.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> clazz) {
            return clazz;
        }
        Type rawType;
        if (type instanceof ParameterizedType parameterizedType
                && (rawType = parameterizedType.getRawType()) instanceof Class<?> rawClassType) {
            return rawClassType;
        }
        return Object.class;
    }

    /**
     * Prefers the Studio agent definition id over the framework id. This relies on every
     * AgentExecutor seen here wrapping a StudioMethodAgentInvoker, because any other invoker fails
     * the cast. A null definition id falls back to `agent.agentId()`.
     */
    private static String getAgentId(AgentInstance agent) {
        String agentId = null;
        if (agent instanceof AgentExecutor) {
            agentId = ((StudioMethodAgentInvoker) ((AgentExecutor) agent).agentInvoker()).getAgentAttrs().agentDefinition().getId();
        }
        if (agentId == null) {
            agentId = agent.agentId();
        }
        return agentId;
    }

    private void internalInit(InitPlanningContext initPlanningContext) {
        if (inited) {
            return;
        }
        inited = true;
        List<AgentInstance> subagents = initPlanningContext.subagents();

        agentsMap = new HashMap<>();
        agentsMapWithOriginalId = new HashMap<>();
        for (AgentInstance subagent : subagents) {
            String agentId = getAgentId(subagent);
            agentsMap.put(agentId, subagent);
            // When the runtime knows executors for this definition id, the first one in the map's
            // iteration order is indexed under the subagent's framework id.
            Map<String, AgentExecutor> agentInstances = runtimeData.getAgentExecutors(agentId);
            if (agentInstances != null && !agentInstances.isEmpty()) {
                agentsMapWithOriginalId.put(subagent.agentId(), agentInstances.values().iterator().next());
            }
        }

        agentsList = buildAgentsList(initPlanningContext.subagents());

        // Merges agents recorded as recommended in earlier runs, which may add executors that are
        // not among the declared subagents and rebuild `agentsList`.
        updateAgentList(new ArrayList<String>(runtimeData.getRecordedRecommendedAgents()));
    }

    @Override
    public void init(InitPlanningContext initPlanningContext) {
        internalInit(initPlanningContext);

        // Computed on every `init`, so a reused planner always works on the current scope's
        // request.
        request = (requestGenerator != null) ? requestGenerator.apply(initPlanningContext.agenticScope())
                : (String) initPlanningContext.agenticScope().readState("request", "");
        runtimeData.updateAgentScope(initPlanningContext.agenticScope());

        curTask = runtimeData.getAssistantTask();
        // Drops any notice left from a previous run so that it cannot stop this one.
        pendingCallerNotice = null;
        clearPreviousAnswer(initPlanningContext.agenticScope());

        String replyToAgentStack = agentAttrs.agentOptions().getReplyToAgentStack();
        // Plans only when no reply is pending or the pending reply targets this supervisor itself;
        // otherwise the first `nextAction` forwards to the named agent before any plan exists.
        if (StringUtils.isBlank(replyToAgentStack) || StringUtils.equals(replyToAgentStack, agentId())) {
            try {
                updatePlan((DefaultAgenticScope) initPlanningContext.agenticScope(), request);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void clearPreviousAnswer(AgenticScope agenticScope) {
        if (this.outputKey != null && agenticScope != null) {
            agenticScope.writeState(this.outputKey, null);
        }
    }

    private String buildAgentsList(Collection<AgentInstance> agents) {
        return agents.stream().map(SupervisorPlanner::toCard).collect(Collectors.joining(", "));
    }

    /**
     * Runs each step in a fixed order: failure or abort check, invocation cap, direct reply to a
     * pending agent stack, clarification handling, and finally the next queued task. With no
     * previous invocation (the first round), the supervisor's own id stands in as the last agent
     * name. A null output becomes the string "null".
     */
    @Override
    public Action nextAction(PlanningContext planningContext) {
        AgentInvocation agentInvocation = planningContext.previousAgentInvocation();
        String lastResponse = "";
        String lastAgentName = "";
        if (agentInvocation != null) {
            lastResponse = String.valueOf(agentInvocation.output());
            lastAgentName = agentInvocation.agentName();
        } else {
            lastAgentName = agentId();
        }

        Action action = checkFailure(planningContext, lastAgentName, lastResponse);
        if (action != null) {
            return action;
        }

        if (loopCount++ >= maxAgentsInvocations) {
            return doneAction(planningContext.agenticScope(), lastResponse, null);
        }
        AssistantTaskSession assistantTaskSession = runtimeData.getAssistantTaskSession();
        // Single-element holder so the target agent found by `handleReplyToAgentStack` is seen by
        // `handleClarification` when a clarification interrupts the direct reply.
        String[] agentName = new String[] { null };
        String replyToAgentStack = agentAttrs.agentOptions().getReplyToAgentStack();

        // Holder that `handleReplyToAgentStack` may replace with a synthetic context describing
        // its direct call, so later steps record the answer under that agent's name.
        PlanningContext[] planningContextRef = { planningContext };
        action = handleReplyToAgentStack(planningContextRef, agentName, replyToAgentStack, assistantTaskSession);
        if (action != null) {
            return action;
        }
        action = handleClarification(planningContextRef, agentName, replyToAgentStack, assistantTaskSession);
        if (action != null) {
            return action;
        }

        return nextSubagent(planningContextRef[0], lastResponse, true);
    }

    /**
     * Returns a done action when the run must stop, otherwise null. A pending notice, or a fatal
     * last response, stops the run at once. An aborted task is passed to the scope's error handler
     * as an AbortTaskError. A RETRY recovery returns TRUE and the run continues, THROW_EXCEPTION
     * propagates, and RETURN_RESULT yields null, which stops the run.
     */
    private Action checkFailure(PlanningContext planningContext, String agentName, String lastResponse) {
        String callerNotice = takeCallerNotice(lastResponse);
        DefaultAgenticScope agenticScope = (DefaultAgenticScope) planningContext.agenticScope();
        AbsAssistantTask assistantTask = runtimeData.getAssistantTask();

        boolean stop = false;
        if (StringUtils.isNotBlank(callerNotice)) {
            stop = true;
            recordErrorInMemory(agentName, callerNotice, getPlannerMemoryId(agenticScope));
        } else if (assistantTask != null && assistantTask.isAborted()) {
            try {
                AbortTaskError abortError = new AbortTaskError();
                Boolean retry = handleAgentInvocationException(agenticScope,
                        createStudioAgentInvocationException(abortError), () -> Boolean.TRUE);
                if (retry == null || !Boolean.TRUE.equals(retry)) {
                    stop = true;
                    // The first take found nothing, so this second take can only return a notice
                    // that the error handler has just set through `pendingCallerNotice`.
                    callerNotice = takeCallerNotice(lastResponse);
                    if (StringUtils.isNotBlank(callerNotice)) {
                        recordErrorInMemory(agentId(), callerNotice, getPlannerMemoryId(agenticScope));
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        if (stop) {
            // Stopping drops the remaining tasks and the plan, so no later round resumes the
            // abandoned plan.
            plannedTasks.clear();
            supervisorPlan = null;
            if (StringUtils.isNotBlank(callerNotice)) {
                // The result keeps the notice's error marks as a prefix, names this supervisor and
                // appends the notice with its internal markers stripped.
                return done("%sAgent \"%s\": task failed, try again.\nCaused by: %s\n".formatted(
                        CommonUtils.getAgenticErrorMarks(callerNotice),
                        agentId(),
                        CommonUtils.stripInternalMarkers(callerNotice)));
            } else {
                return done();
            }
        } else {
            return null;
        }
    }

    /**
     * Handles a clarification that a tool left in the shared session data. If it came from an
     * agent, the key is cleared, and a replan request describing which agent stopped (and its
     * caller stack) is sent to the planner. If planning raises a clarification again, the run ends
     * with it. Otherwise the new queue runs without recording memory, because the planner has
     * already seen the text as its request.
     */
    private Action handleClarification(PlanningContext[] planningContextRef, String[] agentName, String replyToAgentStack, AssistantTaskSession assistantTaskSession) {
        Clarification clarification = (Clarification) assistantTaskSession
                .getSharedDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED);
        if (clarification != null) {
            if (planningContextRef[0].previousAgentInvocation() == null && plannedTasks.isEmpty()) {
                // The clarification came from the supervisor's own planning: return it without replanning.
                return doneWithClarification(clarification);
            }

            String clarificationStr = clarification.toClarificationString();
            // Cleared before replanning so a clarification found afterwards can only come from the
            // new planning round.
            assistantTaskSession.shareDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED, null);
            if (StringUtils.isBlank(agentName[0]) && planningContextRef[0].previousAgentInvocation() != null) {
                agentName[0] = planningContextRef[0].previousAgentInvocation().agentName();
            }
            try {
                String agentIntroduce = "";
                if (StringUtils.isNotBlank(replyToAgentStack)) {
                    agentIntroduce = "(which is invoked from %s)".formatted(replyToAgentStack);
                }
                String newInput = "Agent \"%s\"%s execution is stopped because it requires clarification:\n%s\n"
                        .formatted(agentName[0], agentIntroduce, clarificationStr);
                updatePlan((DefaultAgenticScope) planningContextRef[0].agenticScope(), newInput);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            clarification = (Clarification) assistantTaskSession.getSharedDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED);
            if (clarification != null) {
                return doneWithClarification(clarification);
            }

            return nextSubagent(planningContextRef[0], "", false);
        }
        return null;
    }

    /**
     * When the pending reply stack names another agent, that agent is invoked directly with the
     * request and the user focus. The target is the last element of the " -> " chain; for example
     * "sup -> a -> b" targets b. The call and its answer are recorded in planner memory, linked by
     * a timestamp id. Returns null when a clarification remains, so `handleClarification` deals
     * with it next.
     */
    private Action handleReplyToAgentStack(PlanningContext[] planningContextRef, String[] agentName, String replyToAgentStack, AssistantTaskSession assistantTaskSession) {
        if (StringUtils.isNotBlank(replyToAgentStack) && !StringUtils.equals(replyToAgentStack, agentId())) {
            Map<String, Object> params = new HashMap<>();
            params.put("request", request);

            Object userFocus = runtimeData.getData("___UserFocus", "SCOPE_AGENT");
            String userFocusStr = null;
            if (userFocus == null) {
                userFocusStr = "";
            } else {
                userFocusStr = userFocus.toString();
            }
            params.put("___UserFocus", userFocusStr);

            String[] agentStack = replyToAgentStack.split(" -> ");
            agentName[0] = agentStack[agentStack.length - 1];
            Object response = null;
            try {
                response = runtimeData.invokeAgent(agentName[0], params, true, true, false, true);
            } finally {
                // Cleared in a finally block so the bypass happens only once, even when the
                // invocation throws.
                agentAttrs.agentOptions().setReplyToAgentStack(null);
            }

            String id = String.valueOf(System.currentTimeMillis());
            ChatMemory chatMemory = chatMemoryProvider.get(getPlannerMemoryId((DefaultAgenticScope) planningContextRef[0].agenticScope()));
            if (chatMemory != null) {
                String paramStr = null;
                try {
                    // Parameters are recorded as JSON when possible and fall back to
                    // `Map.toString` on any failure.
                    paramStr = ExtensionUtils.objMapper.writeValueAsString(params);
                } catch (Throwable e) {
                    paramStr = params.toString();
                }

                String sharedData = "";
                try {
                    sharedData = getAgenticSharedDataStr();
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }

                chatMemory.add(UserMessage.from(
                        "FYI: I bypassed the normal chain and directly sent message to agent \"%s\" (normal chain should be: %s),\nMy message (id %s):\n-------\n%s\n\n<no_instruction>\n<_AgenticSharedMemory_>\n%s\n</_AgenticSharedMemory_>\n</no_instruction>\n-------\n"
                                .formatted(
                                        agentName[0],
                                        replyToAgentStack,
                                        id,
                                        paramStr,
                                        sharedData)));
            }

            Map<String, AgentExecutor> agentExecutors = runtimeData.getAgentExecutors(agentName[0]);
            String respStr = String.valueOf(response);
            // Keeps any error marks from the raw response at the front so later fatal-notice
            // checks still recognise them after the id text is added.
            respStr = "%sResponse for message (id %s):\n%s\n".formatted(
                    CommonUtils.getAgenticErrorMarks(respStr),
                    id,
                    CommonUtils.stripInternalMarkers(respStr));
            if (!agentExecutors.isEmpty()) {
                AgentExecutor agentExecutor = agentExecutors.values().iterator().next();
                // Rewrites the planning context as if the first known executor for the target
                // agent had been invoked, so `nextSubagent` records the answer under that agent's
                // name.
                planningContextRef[0] = new PlanningContext(planningContextRef[0].agenticScope(), new AgentInvocation(agentExecutor.type(), agentExecutor.name(), agentExecutor.agentId(), params,
                        respStr));
            }

            Clarification clarification = (Clarification) assistantTaskSession
                    .getSharedDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED);
            if (clarification == null) {
                // With an empty queue and no return-control plan, `nextSubagent` ends the run with
                // this response.
                return nextSubagent(planningContextRef[0], respStr, true);
            }
        }

        return null;
    }

    private Action doneWithClarification(Clarification clarification) {
        // Questions that are null produce an empty result instead of a clarification string.
        return done(clarification.getQuestions() == null ? "" : clarification.toClarificationString());
    }

    /**
     * Shared by both `done` overrides, so every way of finishing resets the round counter and
     * closes the task captured at `init`.
     */
    private void finishAssistantTask(String lastResponse) {
        loopCount = 0;
        if (curTask != null && !curTask.isAborted()) {
            curTask.onCompleteResponse(ChatResponse.builder().aiMessage(AiMessage.aiMessage("")).build());
        }
    }

    @Override
    public Action done() {
        finishAssistantTask(null);
        return Planner.super.done();
    }

    @Override
    public Action done(Object result) {
        finishAssistantTask(null);
        return Planner.super.done(result);
    }

    /**
     * Records the previous agent's answer (a blank answer becomes "done"), then stops with the
     * answer itself when it is a fatal notice. Otherwise it takes the next task. `recordMemory` is
     * false on paths where the planner already received the text as its request.
     */
    private Action nextSubagent(PlanningContext planningContext, String lastResponse, boolean recordMemory) {
        DefaultAgenticScope agenticScope = (DefaultAgenticScope) planningContext.agenticScope();
        AgentInvocation previousAgentInvocation = planningContext.previousAgentInvocation();
        if (recordMemory && previousAgentInvocation != null) {
            ChatMemory chatMemory = chatMemoryProvider.get(getPlannerMemoryId(agenticScope));
            if (chatMemory != null) {
                if (StringUtils.isBlank(lastResponse)) {
                    lastResponse = "done";
                }
                String agentName = planningContext.previousAgentInvocation().agentName();
                chatMemory.add(UserMessage.from("Agent \"%s\" answer:\n------\n%s\n------\n".formatted(agentName, lastResponse)));
            }
        }

        String callerNotice = takeCallerNotice(lastResponse);
        // Unlike `checkFailure`, this ends the run with the notice text as it stands, without
        // adding a prefix or stripping markers.
        if (callerNotice != null) {
            plannedTasks.clear();
            supervisorPlan = null;
            return done(callerNotice);
        }

        AgentTask theTask = plannedTasks.poll();
        if (theTask == null) {
            // When the plan asked for control back, the planner is told its tasks are done and a
            // new plan is tried. If that plan has no tasks, the run ends with the last response.
            if (supervisorPlan != null && supervisorPlan.isReturnControl()) {
                try {
                    // update plan immediately
                    updatePlan(agenticScope, "Your agent tasks are done.\n");
                    // then try again
                    if (!plannedTasks.isEmpty()) {
                        return nextSubagent(planningContext, "", false);
                    }
                } catch (InterruptedException e) {
                    ExceptionHandler.process(e);
                }
            }
            return done(lastResponse);
        }
        // Checked again after taking a task, so an abort or a notice set during a replan stops the
        // run before another agent is called; the polled task is dropped along with the queue.
        Action action = checkFailure(planningContext, agentId(), "");
        if (action != null) {
            return action;
        }

        // A response-as-request task sees every invocation made in this scope. Framework ids are
        // translated to definition ids and names when `agentsMapWithOriginalId` knows them;
        // otherwise the framework id serves as both id and name.
        if (theTask.isResponseAsRequest()) {
            List<AgentInvocation> agentInvocations = agenticScope.agentInvocations();
            if (!agentInvocations.isEmpty()) {
                StringBuilder invocations = new StringBuilder();
                for (AgentInvocation agentInvocation : agentInvocations) {
                    String agentId = agentInvocation.agentId();
                    String agentName = agentId;
                    AgentExecutor agentExecutor = agentsMapWithOriginalId.get(agentId);
                    if (agentExecutor != null) {
                        StudioMethodAgentInvoker agentInvoker = (StudioMethodAgentInvoker) agentExecutor.agentInvoker();
                        IAgentDefinition agentDef = agentInvoker.getAgentAttrs().agentDefinition();
                        agentId = agentDef.getId();
                        agentName = agentDef.getName();
                    }

                    invocations.append("{agentName=%s, agentId=%s, input=%s, output=%s}\"}\n"
                            .formatted(agentName, agentId, agentInvocation.input(), agentInvocation.output()))
                            .append("\n");
                }
                runtimeData.getAssistantTaskSession().shareDataInAgentic(AGENT_INVOKATIONS, invocations.toString());
            }
        } else {
            runtimeData.getAssistantTaskSession().shareDataInAgentic(AGENT_INVOKATIONS, null);
        }

        /*
         * Return the next action to perform
         */
        String agentName = theTask.getAgentName();
        // Planned tasks name agents by definition id; a name the planner produced that is not in
        // `agentsMap` throws IllegalStateException.
        AgentInstance agent = agentsMap.get(agentName);
        if (agent == null) {
            throw new IllegalStateException("No agent found with name: " + agentName);
        }
        // Each task argument is written into scope state under its parameter name, so the called
        // agent reads its inputs from the scope.
        theTask.getArguments().forEach(arg -> agenticScope.writeState(arg.getParamName(), arg.getParamValue()));
        // deal with empty response
        runtimeData.getAssistantTask().setAnswerAgent(plannedTasks.isEmpty() && !supervisorPlan.isReturnControl());
        return call(agent);
    }

    private String getPlannerMemoryId(DefaultAgenticScope agenticScope) {
        // Gives each supervisor its own history per scope; for example, supervisor "sup1" in scope
        // memory 42 uses "sup1/42".
        return this.agentDefinition.getId() + "/" + agenticScope.memoryId();
    }

    /**
     * A pending notice wins and is consumed exactly once; otherwise the response is returned only
     * if it is a fatal notice, and null in every other case.
     */
    private String takeCallerNotice(String lastResponse) {
        String plannedNotice = pendingCallerNotice;
        pendingCallerNotice = null;
        if (plannedNotice != null) {
            return plannedNotice;
        }
        return AgenticErrorHandler.isFatalNotice(lastResponse) ? lastResponse : null;
    }

    /**
     * Calls `makePlan` through AITaskExecutor's retry, using the assistant's silent flag. Any
     * failure is processed and reported to the task but not rethrown, leaving no plan and an empty
     * queue. A clarification shared during planning empties the queue so nothing runs before the
     * question is answered.
     */
    private void updatePlan(DefaultAgenticScope agenticScope, String planRequest) throws InterruptedException {
        AbsAssistantTask assistantTask = runtimeData.getAssistantTask();
        AITaskExecutor executor = new AITaskExecutor(runtimeData.getAssistant().isSilent());
        // Reset before planning so only notices raised in this round are seen afterwards.
        pendingCallerNotice = null;
        try {
            supervisorPlan = executor.executeWithRetry(() -> makePlan(agenticScope, planRequest));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            supervisorPlan = null;
            plannedTasks.clear();
            if (assistantTask != null) {
                assistantTask.onError(e);
            }
            return;
        }

        plannedTasks.clear();
        if (supervisorPlan != null) {
            plannedTasks.addAll(supervisorPlan.getAgentTasks());
        }

        boolean hasClarification = false;
        Clarification clarification = (Clarification) runtimeData.getAssistantTaskSession()
                .getSharedDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED);
        if (clarification != null) {
            hasClarification = true;
            plannedTasks.clear();
        }

        if (assistantTask != null) {
            if (supervisorPlan != null) {
                if (!hasClarification) {
                    // A plan with no tasks and no clarification shows a "no action" partial
                    // response to the user; a null plan, such as one from a RETURN_RESULT
                    // recovery, shows nothing.
                    if (plannedTasks.isEmpty()) { // deal with empty response
                        ResponseModel noAction = assistantTask.createResponseModel();
                        noAction.setMessage(new StringBuilder(Messages.getString("SupervisorPlanner.noAction")));
                        assistantTask.handlePartialResponse(noAction);
                    }
                }
            }

            // don't override answerAgent when the task is aborted
            if (!assistantTask.isAborted()) {
                // deal with empty response
                boolean isEmptyTask = plannedTasks.isEmpty();
                // True when nothing is queued and no return-control plan exists; left untouched
                // for an aborted task.
                assistantTask.setAnswerAgent(isEmptyTask && (supervisorPlan == null || !supervisorPlan.isReturnControl()));
            }
        }
    }

    /**
     * The first attempt runs directly. An AgentInvocationException goes to the scope's error
     * handler, whose RETRY branch runs `doMakePlan` once more through a Supplier. Because a
     * Supplier cannot throw checked exceptions, an interrupt during the retry is smuggled out
     * through the array and rethrown here.
     */
    private SupervisorPlan makePlan(DefaultAgenticScope agenticScope, String planRequest) throws InterruptedException {
        try {
            return doMakePlan(agenticScope, planRequest);
        } catch (AgentInvocationException e) {
            InterruptedException[] ex = new InterruptedException[1];
            Supplier<SupervisorPlan> retrySupplier = () -> {
                try {
                    return doMakePlan(agenticScope, planRequest);
                } catch (InterruptedException err) {
                    ex[0] = err;
                    return null;
                }
            };

            SupervisorPlan result = handleAgentInvocationException(agenticScope, e, retrySupplier);
            if (ex[0] != null) {
                throw ex[0];
            }
            return result;
        }
    }

    /**
     * Maps the scope's recovery decision: THROW_EXCEPTION rethrows the original exception, and
     * RETRY runs the action once and returns its value. RETURN_RESULT always returns null to the
     * caller. A fatal result becomes the pending notice, a prompt-injection rejection becomes a
     * blocked notice, and any other result leaves no notice.
     */
    private <T> T handleAgentInvocationException(DefaultAgenticScope agenticScope, AgentInvocationException e,
            Supplier<T> action)
            throws InterruptedException {
        ErrorRecoveryResult recoveryResult = agenticScope.handleError(agentId(), e);
        return switch (recoveryResult.type()) {
        case THROW_EXCEPTION -> throw e;
        case RETRY -> action.get();
        case RETURN_RESULT -> {
            Object result = recoveryResult.result();
            // flag fatal notices via the pendingCallerNotice side-channel
            if (AgenticErrorHandler.isFatalNotice(result)) {
                pendingCallerNotice = String.valueOf(result);
            } else if (isPlanRequestRejected(e)) {
                pendingCallerNotice = AgenticErrorHandler.markBlocked(result);
            }
            yield null;
        }
        };
    }

    private boolean isPlanRequestRejected(AgentInvocationException e) {
        AgenticErrorInspector.AgenticErrorInfo info = AgenticErrorInspector.inspect(e);
        // Only prompt-injection errors attributed to the user or to an unknown role count as a
        // rejected request; those raised from assistant, tool or system content do not.
        return info.kind() == AgenticErrorInspector.Kind.PROMPT_INJECTION && switch (info.role()) {
        case USER, UNKNOWN -> true;
        case ASSISTANT, TOOL, SYSTEM -> false;
        };
    }

    /**
     * Turns the streaming planner call into a blocking one. The single permit is taken up front,
     * so the second acquire waits until `onCompleteResponse` or `onError` releases it. The plan
     * itself is not parsed from the text: a planner tool stores it in shared session data, and it
     * is read back afterwards. If the tool was never called, the result is null.
     */
    private SupervisorPlan doMakePlan(AgenticScope agenticScope, String planRequest) throws InterruptedException {
        Semaphore lock = new Semaphore(1);
        lock.acquire();

        String plannerMemoryId = getPlannerMemoryId((DefaultAgenticScope) agenticScope);
        IAssistantTask assistantTask = runtimeData.getAssistantTask();
        SupervisorPlan thePlan = null;
        final String[] output = new String[1];
        try {
            String recommendedAgentsStr = "";
            List<String> recommendedAgentIds = runtimeData.calcAllRecommendedAgentIds();
            if (recommendedAgentIds != null) {
                // Removes duplicates while keeping order, and drops this supervisor so it never
                // appears as its own subagent.
                Set<String> checkingRecommendedAgents = new LinkedHashSet<String>(recommendedAgentIds);
                checkingRecommendedAgents.remove(agentId());
                recommendedAgentIds = new LinkedList<String>(checkingRecommendedAgents);
            }

            if (recommendedAgentIds != null && !recommendedAgentIds.isEmpty()) {
                recommendedAgentsStr = String.join("\n", recommendedAgentIds);
                updateAgentList(recommendedAgentIds);
            }

            String sharedData = getAgenticSharedDataStr();
            String userFocusStr = null;
            Object userFocus = runtimeData.getData("___UserFocus", "SCOPE_AGENT");
            if (userFocus == null) {
                userFocusStr = "";
            } else {
                userFocusStr = userFocus.toString();
            }
            InvocationParameters invocationParameters = InvocationParameters.from(AssistantTaskSession.createInvocationCommonParameters(agentAttrs));
            // Cleared before the call so a plan stored in an earlier round is not mistaken for
            // this round's result.
            runtimeData.getAssistantTaskSession().shareDataInTools(SupervisorPlannerTools.KEY_PLAN, null);
            TokenStream tokenStream = planner(agenticScope).plan(
                    plannerMemoryId,
                    agentDefinition.getId(),
                    String.valueOf(runtimeData.getData("___AdditionalRequirements", "SCOPE_AGENT")),
                    agentsList,
                    buildPlannerPrompt(),
                    sharedData,
                    userFocusStr,
                    planRequest,
                    recommendedAgentsStr,
                    invocationParameters);

            // On abort, each streaming callback cancels the stream and calls `checkAborted`;
            // otherwise partial text is forwarded to the task.
            tokenStream.onPartialResponseWithContext((resp, context) -> {
                if (assistantTask != null) {
                    if (assistantTask.isAborted()) {
                        context.streamingHandle().cancel();
                        assistantTask.checkAborted();
                    }
                    assistantTask.onPartialResponse(resp.text());
                }
            });
            tokenStream.onCompleteResponse(response -> {
                try {
                    AiMessage aiMessage = response.aiMessage();
                    // Usage is added here only for final responses; intermediate responses are
                    // counted in their own callback, and both are tagged with the supervisor's id.
                    if (!CommonUtils.isIntermediateResponse(aiMessage)) {
                        TokenUsageParser usageParser = runtimeData.getUsageParser();
                        usageParser.addTokenUsage(
                                new TokenUsageParser.TokenUsageData(usageParser.getModel(), response.tokenUsage(),
                                        agentDefinition.getId()));
                    }

                    output[0] = aiMessage.text();
                    if (assistantTask != null) {
                        assistantTask.onCompleteResponse(response);
                    }
                } finally {
                    lock.release();
                }
            });
            tokenStream.onIntermediateResponse(response -> {
                TokenUsageParser usageParser = runtimeData.getUsageParser();
                usageParser.addTokenUsage(
                        new TokenUsageParser.TokenUsageData(usageParser.getModel(), response.tokenUsage(),
                                agentDefinition.getId()));
            });

            tokenStream.onPartialThinkingWithContext((thinking, thinkingContext) -> {
                if (assistantTask != null && assistantTask.isAborted()) {
                    thinkingContext.streamingHandle().cancel();
                    assistantTask.checkAborted();
                }
            });
            tokenStream.onPartialToolCallWithContext((toolcall, toolcallContext) -> {
                if (assistantTask != null && assistantTask.isAborted()) {
                    toolcallContext.streamingHandle().cancel();
                    assistantTask.checkAborted();
                }
            });
            tokenStream.beforeToolExecution(exec -> {
                if (assistantTask != null) {
                    assistantTask.checkAborted();
                }
            });

            final Throwable[] except = new Throwable[1];
            tokenStream.onError(ex -> {
                except[0] = ex;
                lock.release();
            });

            tokenStream.start();
            lock.acquire();
            // An error reported by the stream is rethrown on the calling thread so the catch below
            // records and wraps it.
            if (except[0] != null) {
                throw except[0];
            }
            thePlan = (SupervisorPlan) runtimeData.getAssistantTaskSession().getSharedDataInTools(SupervisorPlannerTools.KEY_PLAN);

        } catch (Throwable e) {
            recordErrorInMemory(e, plannerMemoryId);
            throw createStudioAgentInvocationException(e);
        } finally {
            lock.release();
        }

        return thePlan;
    }

    private void recordErrorInMemory(Throwable e, String plannerMemoryId) {
        AgenticErrorInspector.AgenticErrorInfo errorInfo = AgenticErrorInspector.inspect(e);
        // Recorded under the supervisor's definition id rather than under the agent that failed.
        AgenticErrorMemoryWriter.record(chatMemoryProvider, plannerMemoryId, agentAttrs.agentDefinition().getId(), errorInfo);
    }

    private void recordErrorInMemory(String agentName, String content, String plannerMemoryId) {
        AgenticErrorMemoryWriter.record(chatMemoryProvider, plannerMemoryId, agentName, content);
    }

    /**
     * Carries the error code from the inspector and a message naming the supervisor; a
     * non-Exception throwable is wrapped in a new Exception.
     */
    private StudioAgentInvocationException createStudioAgentInvocationException(Throwable e) {
        AgenticErrorInspector.AgenticErrorInfo errorInfo = AgenticErrorInspector.inspect(e);
        return new StudioAgentInvocationException(errorInfo.errorCode(),
                "Failed to make a plan for agent \"%s\", try again.\nCaused by: %s\n".formatted(
                        agentAttrs.agentDefinition().getName(),
                        CommonUtils.retrieveMessageFromException(e)),
                e instanceof Exception ? (Exception) e : new Exception(e));
    }

    /**
     * Adds or replaces executors for the given ids in both maps, skipping this supervisor. The
     * card list is rebuilt only when a new id appears. For example, with a already known, ids [a,
     * sup, b] skip sup, replace a, add b, and rebuild the list from all `agentsMap` values.
     */
    private void updateAgentList(List<String> recommendedAgentIds) {
        Map<String, AgentExecutor> agentInstances = runtimeData.getAgentExecutors(recommendedAgentIds.toArray(new String[0]));
        if (agentInstances != null && !agentInstances.isEmpty()) {
            final boolean[] changed = new boolean[] { false };
            agentInstances.forEach((agentId, agentInstance) -> {
                if (agentDefinition.getId().equals(agentId)) {
                    return;
                }
                AgentInstance existingOne = agentsMap.put(agentId, agentInstance);

                // map from the real agentId
                agentsMapWithOriginalId.put(agentInstance.agentId(), agentInstance);
                if (existingOne == null) {
                    changed[0] = true;
                }
            });

            if (changed[0]) {
                agentsList = buildAgentsList(agentsMap.values());
            }
        }
    }

    /**
     * JSON text of the scope's shared agentic data, or "" when none exists.
     */
    private String getAgenticSharedDataStr() throws JsonProcessingException {
        String sharedData = "";
        Object sharedDataInAgentic = runtimeData.getData("___SharedDataInAgentic", "SCOPE_AGENT");
        if (sharedDataInAgentic != null) {
            sharedData = ExtensionUtils.objMapper.writeValueAsString(sharedDataInAgentic);
        }
        return sharedData;
    }

    private String buildPlannerPrompt() {
        Set<LazySkillResource> resources = new LinkedHashSet<>();
        // The resource set filled here is discarded; only the returned knowledge definitions reach
        // the prompt.
        String knowledgeDefs = agentBuilder.getKnowledgeDefs(resources);
        return agentDefinition.getPrompt(agentBuilder.getBasicKnowledgesFromPrompt(), knowledgeDefs);
    }

    /**
     * Used when the invocation cap is reached; the result is also written under `outputKey` when
     * one is set.
     */
    private Action doneAction(AgenticScope agenticScope, String lastResponse, AgentTask done) {
        Object result = result(agenticScope, request, lastResponse, done);
        if (this.outputKey != null) {
            agenticScope.writeState(this.outputKey, result);
        }
        return done(result);
    }

    /**
     * Builds a new planner service on every call, so both planning and memory access use a fresh
     * instance over the configured memory provider.
     */
    private ISupervisorPlannerAgent planner(AgenticScope agenticScope) {
        return buildPlannerAgent(agenticScope);
    }

    private Object result(AgenticScope agenticScope, String request, String lastResponse, AgentTask done) {
        if (output != null) {
            return output.apply(agenticScope);
        } else {
            return lastResponse;
        }
    }

    /**
     * The model is refreshed first. The skill prompt is filled while the tool providers are
     * created, which happens before the template is filled, so `{{skills}}` is replaced only when
     * at least one skill exists.
     */
    private ISupervisorPlannerAgent buildPlannerAgent(AgenticScope agenticScope) {
        checkRuntimeConfiguration();
        AiServiceContext context = AiServiceContext.create(ISupervisorPlannerAgent.class);
        context.toolService = new StudioToolService(runtimeData);

        StringBuilder skillPrompt = new StringBuilder();
        AiServices<Object> builder = AiServices.builder(context)
                .streamingChatModel(runtimeData.getDynamicStreamingChatModel())
                .toolProviders(createPlannerTools(runtimeData, context, skillPrompt))
                .hallucinatedToolNameStrategy(new StudioHallucinatedToolNameStrategy(runtimeData))
                .registerListener(new StudioAiServiceRequestIssuedListener(runtimeData, agentDefinition))
                .registerListener(new StudioAiServiceResponseReceivedListener(runtimeData, agentDefinition));

        String plannerTemplate = ExtensionUtils.loadContent("org.talend.studio.ai.assistant", PROMPT_TEMPLATE_PATH);
        if (StringUtils.isBlank(plannerTemplate)) {
            plannerTemplate = "";
        }
        if (!skillPrompt.isEmpty()) {
            plannerTemplate = ExtensionUtils.fillContent(plannerTemplate, "{{skills}}", "Skills", skillPrompt.toString());
        }
        builder.systemMessage(plannerTemplate);

        configureMemoryAndContext(agenticScope, builder);

        return (ISupervisorPlannerAgent) builder.build();
    }

    protected void checkRuntimeConfiguration() {
        this.runtimeData.refreshStreamingChatModel();
    }

    /**
     * Always includes the planner tools that store the plan. It adds clarification and file-access
     * tools when built-in tools are enabled, a read-resource tool over all indexed resources when
     * the knowledge definitions reference resources, and skill tools when skills exist. Skill
     * descriptions are appended to `skillPrompt` for the system message.
     */
    private List<ToolProvider> createPlannerTools(AssistantRuntimeConfiguration runtimeConfiguration, AiServiceContext context, StringBuilder skillPrompt) {
        List<ToolProvider> toolProviders = new LinkedList<>();

        Supplier<AiServiceContext> contextSupplier = () -> context;
        if (this.agentDefinition.includeBuiltinTools()) {
            ToolProvider clarificationTool = ToolUtils.createToolProvider(runtimeConfiguration,
                    runtimeConfiguration.getHumanInLoopTools().getClarificationToolSpecifications(), contextSupplier);
            toolProviders.add(clarificationTool);

            toolProviders.add(ToolUtils.createToolProvider(runtimeConfiguration,
                    new FileAccessTool().getFileAccessToolSpecifications(), contextSupplier));
        }

        SupervisorPlannerTools plannerTools = new SupervisorPlannerTools();
        List<ToolSpecification> plannerToolSpecifications = ExtensionToolSpecifications
                .toolSpecificationsFrom(t -> "SupervisorPlannerTools",
                        plannerTools);
        // Every planner tool specification maps to the same SupervisorPlannerTools instance.
        Map<ToolSpecification, Object> plannerToolsMap = new HashMap<>();
        for (ToolSpecification plannerToolSpecification : plannerToolSpecifications) {
            plannerToolsMap.put(plannerToolSpecification, plannerTools);
        }
        ToolProvider plannerToolsProvider = ToolUtils.createToolProvider(runtimeConfiguration, plannerToolsMap,
                contextSupplier);
        toolProviders.add(plannerToolsProvider);

        Set<LazySkillResource> resources = new LinkedHashSet<>();
        this.agentBuilder.getKnowledgeDefs(resources);
        if (!resources.isEmpty()) {
            Set<LazySkillResource> allIndexedResources = new HashSet<>(
                    runtimeData.getGlobalConfig().getLoaders().getKnowledgeLoader().getAllResources());
            ToolProvider readResourceTool = CommonUtils.createReadResourceTool(runtimeData, allIndexedResources,
                    () -> context);
            toolProviders.add(readResourceTool);
        }

        List<Skill> skillList = getSkills(runtimeConfiguration, contextSupplier);
        if (!skillList.isEmpty()) {
            Skills skills = CommonUtils.buildSkillsWithRef(skillList);
            skillPrompt.append(skills.formatAvailableSkills());
            toolProviders.add(skills.toolProvider());
        }

        return toolProviders;
    }

    private List<Skill> getSkills(
            AssistantRuntimeConfiguration runtimeConfiguration, Supplier<AiServiceContext> contextSupplier) {
        List<Skill> skills = new LinkedList<>();
        // Only the file and folder management skill is offered, and only when built-in skills are
        // enabled and the skill loader knows that id.
        if (agentDefinition.includeBuiltinSkills()) {
            SkillBuilder folderManagementSkill = runtimeConfiguration.getGlobalConfig().getLoaders()
                    .getSkillLoader().getSkillBuilderById("skill_fileFolderManagement");
            if (folderManagementSkill != null) {
                skills.add(folderManagementSkill.buildSkill(runtimeConfiguration, contextSupplier));
            }
        }
        return skills;
    }

    private void configureMemoryAndContext(AgenticScope agenticScope, AiServices<Object> builder) {
        if (chatMemoryProvider != null) {
            // Continuous dialogue shares the main provider so planner history carries across runs;
            // otherwise a temporary provider keyed by the supervisor id is used. With no provider
            // at all, each memory id gets an in-memory window of 20 messages.
            if (agentDefinition.isAllowContinuousDialogue()) {
                builder.chatMemoryProvider(chatMemoryProvider);
            } else {
                builder.chatMemoryProvider(chatMemoryProvider.createTempProvider(agentDefinition.getId()));
            }
        } else {
            builder.chatMemoryProvider(memoryId -> MessageWindowChatMemory.withMaxMessages(20));
        }
    }

    private String agentId() {
        // The supervisor's definition id, compared with the reply stack and passed to the scope's
        // error handler as the failing agent's id.
        return agentDefinition.getId();
    }

    @Override
    public ChatMemoryAccess chatMemoryAccess(AgenticScope agenticScope) {
        // Memory access goes through a freshly built planner service, so it reads whichever memory
        // provider `configureMemoryAndContext` selects.
        return planner(agenticScope);
    }
}
