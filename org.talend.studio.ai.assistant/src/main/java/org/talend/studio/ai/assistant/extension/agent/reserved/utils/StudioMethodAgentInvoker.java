/*
 * Runs one Studio agent method and turns its result, streamed or not, into a plain value for the
 * agentic framework. invoke notifies listeners before and after internalInvoke. internalInvoke
 * calls the method by reflection. When the method returns a TokenStream, it wires callbacks that
 * pass streamed text, thinking, tool calls and tool runs to the current assistant task and record
 * token usage, then blocks the caller on a semaphore until the stream completes or fails. Failures
 * are written to chat memory once, wrapped in AgentInvocationException, reported to listeners and
 * rethrown. toInvocationArguments injects invocation parameters into the runtime configuration
 * only while it resolves arguments from the scope.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import dev.langchain4j.agentic.UntypedAgent;
import dev.langchain4j.agentic.agent.AgentInvocationException;
import dev.langchain4j.agentic.agent.MissingArgumentException;
import dev.langchain4j.agentic.internal.AbstractAgentInvoker;
import dev.langchain4j.agentic.internal.AgentInvocationArguments;
import dev.langchain4j.agentic.internal.AgentInvoker;
import dev.langchain4j.agentic.internal.InternalAgent;
import dev.langchain4j.agentic.internal.UntypedAgentInvoker;
import dev.langchain4j.agentic.observability.AgentListener;
import dev.langchain4j.agentic.observability.ListenerNotifierUtil;
import dev.langchain4j.agentic.scope.AgenticScope;
import dev.langchain4j.agentic.scope.DefaultAgenticScope;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.invocation.LangChain4jManaged;
import dev.langchain4j.service.TokenStream;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.reserved.AgentOptions;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.IStreamingEventListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.IAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.AssistantErrorCode;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.llm.AgenticErrorInspector;
import org.talend.studio.ai.assistant.llm.AgenticErrorMemoryWriter;
import org.talend.studio.ai.assistant.util.CommonUtils;

public class StudioMethodAgentInvoker extends AbstractAgentInvoker {
    private static final Logger logger = LoggerFactory.getLogger(StudioMethodAgentInvoker.class);

    /**
     * Holds the dispatcher, runtime configuration, agent definition and options used by every
     * invocation and callback below.
     */
    private AgentAttrs agentAttrs;

    public StudioMethodAgentInvoker(Method method, InternalAgent agent, AgentAttrs agentAttrs) {
        super(method, agent);
        this.agentAttrs = agentAttrs;
    }

    public AgentAttrs getAgentAttrs() {
        return agentAttrs;
    }

    @Override
    public Object invoke(DefaultAgenticScope agenticScope, Object agent, AgentInvocationArguments args) throws AgentInvocationException {
        // The framework entry point always streams output to the assistant task, so it passes
        // printMessage as true.
        return invoke(agenticScope, agent, args, true);
    }

    /**
     * With printMessage false, streamed content is not forwarded to the task, but abort checks and
     * token usage recording still run. afterAgentInvocation is reached only on success, because
     * internalInvoke reports failures through agentError and then throws.
     */
    public Object invoke(DefaultAgenticScope agenticScope, Object agent, AgentInvocationArguments args, boolean printMessage) throws AgentInvocationException {
        AgentListener listener = listener();
        ListenerNotifierUtil.beforeAgentInvocation(listener, agenticScope, this, args.namedArgs());

        Object result = internalInvoke(agenticScope, listener, agent, args, printMessage);

        ListenerNotifierUtil.afterAgentInvocation(listener, agenticScope, this, args.namedArgs(), result);
        return result;
    }

    /**
     * Methods declared on UntypedAgent go to the library's UntypedAgentInvoker, which does not
     * receive the Studio attributes. Every other method gets this invoker.
     */
    static AgentInvoker fromMethod(InternalAgent agent, Method method, AgentAttrs agentAttrs) {
        if (method.getDeclaringClass() == UntypedAgent.class) {
            return new UntypedAgentInvoker(method, agent);
        }
        return new StudioMethodAgentInvoker(method, agent, agentAttrs);
    }

    private Object internalInvoke(DefaultAgenticScope agenticScope, AgentListener listener, Object agent, AgentInvocationArguments args, boolean printMessage) {

        // Makes the agentic scope available as the managed context while the method runs. The
        // finally block removes it again.
        LangChain4jManaged.setCurrent(Map.of(AgenticScope.class, agenticScope));
        // Single-element arrays let the lambdas and the anonymous listener write values that the
        // code after the stream can still read, because captured locals must be effectively final.
        final Object[] result = new Object[1];
        final IAssistantTask[] assistantTask = new IAssistantTask[1];
        final boolean[] errorRecorded = new boolean[1];
        // This dispatcher listener only restores the managed scope when a partial response arrives
        // and none is set. Its error and completion events are ignored.
        IStreamingEventListener eventListener = new IStreamingEventListener() {

            @Override
            public void onPartialResponse(Object msg) {
                if (LangChain4jManaged.current() == null) {
                    LangChain4jManaged.setCurrent(Map.of(AgenticScope.class, agenticScope));
                }
            }

            @Override
            public void onError(Throwable exception) {
            }

            @Override
            public void onComplete() {
            }
        };
        // Registered before the call and unregistered in the finally block, so the listener is
        // removed even when the call fails.
        agentAttrs.dispatcher().register(eventListener);

        try {
            // A result that is not a TokenStream is returned unchanged, apart from the null
            // placeholder at the end.
            result[0] = method().invoke(agent, args.positionalArgs());

            if (result[0] instanceof TokenStream tokenStream) {
                // The semaphore has one permit, which is taken at once. The later acquire blocks
                // until onCompleteResponse or onError releases it. Trace: acquire leaves 0
                // permits, the stream finishes, a callback releases back to 1, and the waiting
                // acquire takes it.
                Semaphore lock = new Semaphore(1);
                lock.acquire();
                // The task is read once and may be null. In that case the callbacks skip both
                // forwarding and abort checks.
                assistantTask[0] = agentAttrs.runtimeConfig().getAssistantTask();
                Throwable[] except = new Throwable[1];
                tokenStream.onPartialResponseWithContext(
                        (resp, context) -> {
                            // Callbacks can run where no managed scope is set, so each streaming
                            // callback restores the scope before doing any work.
                            if (LangChain4jManaged.current() == null) {
                                LangChain4jManaged.setCurrent(Map.of(AgenticScope.class, agenticScope));
                            }
                            if (assistantTask[0] != null) {
                                if (assistantTask[0].isAborted()) {
                                    // The underlying stream is cancelled before checkAborted, so
                                    // no further tokens are requested for an aborted task.
                                    context.streamingHandle().cancel();
                                    assistantTask[0].checkAborted();
                                    return;
                                }
                                if (printMessage) {
                                    assistantTask[0].onPartialResponse(resp, context);
                                }
                            }
                        }).onCompleteResponse(
                        response -> {
                            AiMessage aiMessage = response.aiMessage();
                            // Usage is added here only for a final response, because intermediate
                            // responses have their usage added in onIntermediateResponse.
                            if (!CommonUtils.isIntermediateResponse(aiMessage)) {
                                TokenUsageParser usageParser = agentAttrs.runtimeConfig().getUsageParser();
                                usageParser.addTokenUsage(new TokenUsageParser.TokenUsageData(usageParser.getModel(), response.tokenUsage(),
                                        agentAttrs.agentDefinition().getId()));
                            }
                            // The final text replaces the TokenStream object as the value this
                            // method returns.
                            result[0] = aiMessage.text();
                            if (assistantTask[0] != null) {
                                if (assistantTask[0].isAborted()) {
                                    assistantTask[0].checkAborted();
                                    return;
                                }
                                if (printMessage) {
                                    assistantTask[0].onCompleteResponse(response);
                                }
                            }
                            // Releasing the permit wakes the caller blocked on the second acquire.
                            lock.release();
                        }).onIntermediateResponse(
                        response -> {
                            TokenUsageParser usageParser = agentAttrs.runtimeConfig().getUsageParser();
                            usageParser.addTokenUsage(new TokenUsageParser.TokenUsageData(usageParser.getModel(), response.tokenUsage(),
                                    agentAttrs.agentDefinition().getId()));
                            if (assistantTask[0] != null && assistantTask[0].isAborted()) {
                                assistantTask[0].checkAborted();
                                return;
                            }
                        }).onError(ex -> {
                            // The stream error is stored so that the blocked caller can rethrow it
                            // on its own thread after it wakes.
                            except[0] = ex;
                            if (ExtensionUtils.debugLog) {
                                Platform.getLog(this.getClass()).error(CommonUtils.retrieveMessageFromException(ex), ex);
                            }
                            if (assistantTask[0] != null) {
                                recordFailure(assistantTask[0].getMemoryId(), ex);
                                // Setting this flag keeps the catch block from writing the same
                                // failure to memory a second time.
                                errorRecorded[0] = true;
                            }
                            lock.release();
                        }).onPartialThinkingWithContext(
                        (thinking, thinkingContext) -> {
                            if (LangChain4jManaged.current() == null) {
                                LangChain4jManaged.setCurrent(Map.of(AgenticScope.class, agenticScope));
                            }
                            if (assistantTask[0] != null) {
                                if (assistantTask[0].isAborted()) {
                                    thinkingContext.streamingHandle().cancel();
                                    assistantTask[0].checkAborted();
                                    return;
                                }
                                if (printMessage) {
                                    assistantTask[0].onPartialThinkingWithContext(thinking, thinkingContext);
                                }
                            }
                        }).onPartialToolCallWithContext(
                        (toolcall, toolcallContext) -> {
                            if (LangChain4jManaged.current() == null) {
                                LangChain4jManaged.setCurrent(Map.of(AgenticScope.class, agenticScope));
                            }
                            if (assistantTask[0] != null) {
                                if (assistantTask[0].isAborted()) {
                                    toolcallContext.streamingHandle().cancel();
                                    assistantTask[0].checkAborted();
                                    return;
                                }
                                if (printMessage) {
                                    assistantTask[0].onPartialToolCallWithContext(toolcall, toolcallContext);
                                }
                            }
                        }).beforeToolExecution(
                        exec -> {
                            if (LangChain4jManaged.current() == null) {
                                LangChain4jManaged.setCurrent(Map.of(AgenticScope.class, agenticScope));
                            }
                            if (assistantTask[0] != null) {
                                if (assistantTask[0].isAborted()) {
                                    assistantTask[0].checkAborted();
                                    return;
                                }
                                if (printMessage) {
                                    assistantTask[0].beforeToolExecution(exec);
                                }
                            }
                        })
                        .start();
                // Block until the stream completes or fails
                lock.acquire();
                lock.release();
                // Rethrowing here sends stream errors through the same catch handling as errors
                // thrown directly by the method.
                if (except[0] != null) { // Ensure throwing exception below
                    throw except[0];
                }
            }
        } catch (Throwable e) { // Intercept for exception here
            String messageFromException = CommonUtils.retrieveMessageFromException(e);
            // A failure is recorded only if onError did not already record it. When the stream was
            // never reached, the task is looked up from the runtime configuration instead, and
            // with no task the memory id is null, so nothing is written.
            if (!errorRecorded[0]) {
                IAssistantTask task = assistantTask[0] != null ? assistantTask[0] : agentAttrs.runtimeConfig().getAssistantTask();
                recordFailure(task == null ? null : task.getMemoryId(), e);
            }
            // The message names the failing agent and the extracted cause. The original throwable
            // is kept, wrapped in a new Exception, as the cause.
            var invocationException = new AgentInvocationException(
                    """
                    Failed to invoke agent: [%s], try again.
                    Caused by: %s
                    """.formatted(agentAttrs.agentDefinition().getName(), messageFromException),
                    new Exception(e));
            var info = AgenticErrorInspector.inspect(e);
            // The prompt-injection notice is shown to the user only when a streaming task was
            // captured. Other error codes produce no notice.
            if (info.errorCode() == AssistantErrorCode.PROMPT_INJECTION && assistantTask[0] != null) {
                assistantTask[0].onPartialResponse(AgenticErrorMemoryWriter.promptInjectionNotice(
                        agentAttrs.agentDefinition().getName(), info));
            }
            // Listeners learn of the failure here, because invoke's afterAgentInvocation never
            // runs when this method throws.
            ListenerNotifierUtil.agentError(listener, agenticScope, this, args.namedArgs(), invocationException);
            throw invocationException;
        } finally {
            agentAttrs.dispatcher().unregister(eventListener);
            LangChain4jManaged.removeCurrent();
        }

        // A null result, whether returned by the method or taken from the final message text,
        // becomes a fixed placeholder string. Callers therefore never receive null.
        if (result[0] == null) {
            result[0] = "<No result>";
        }
        return result[0];
    }

    /**
     * Writes the inspected error into the chat memory for memoryId through the agent options'
     * memory provider. It does nothing when options or the id are null. Any failure while
     * recording goes to ExceptionHandler, so it cannot replace the error being reported.
     */
    private void recordFailure(Object memoryId, Throwable error) {
        try {
            AgentOptions agentOptions = agentAttrs.agentOptions();
            if (agentOptions == null || memoryId == null) {
                return;
            }
            AgenticErrorMemoryWriter.record(agentOptions.getChatMemoryProvider(), memoryId,
                    agentAttrs.agentDefinition().getId(), AgenticErrorInspector.inspect(error));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    @Override
    public AgentInvocationArguments toInvocationArguments(AgenticScope agenticScope) throws MissingArgumentException {
        AssistantRuntimeConfiguration assistantRuntimeData = AssistantRuntimeConfiguration.getRuntimeConfigFrom(agenticScope);

        // Invocation parameters injected here are removed again once the arguments are resolved
        Map<String, Object> injectableObjects = assistantRuntimeData.getInjectableObjects();
        boolean injectedInvocationParams = false;
        // Parameters are injected only if absent. If they were set elsewhere, they are left in
        // place and only a warning is logged, so the caller stays responsible for clearing them.
        if (!injectableObjects.containsKey(AssistantTaskSession.KEY_INVOCATION_PARAMETERS)) {
            injectableObjects.put(AssistantTaskSession.KEY_INVOCATION_PARAMETERS,
                    InvocationParameters.from(AssistantTaskSession.createInvocationCommonParameters(this.agentAttrs)));
            injectedInvocationParams = true;
        } else {
            logger.warn(
                    "InvocationParameters are setup outside of the invoker, don't forget to clear it after call done, otherwise it will pollute parameters\n");
        }
        try {
            return StudioAgentUtils.agentInvocationArguments(agenticScope, this.arguments());
        } finally {
            // Only a key this call added is removed, and the removal also runs when argument
            // resolution throws MissingArgumentException.
            if (injectedInvocationParams) {
                injectableObjects.remove(AssistantTaskSession.KEY_INVOCATION_PARAMETERS);
            }
        }
    }

    @Override
    public String name() {
        // The agent definition id serves as the name. The same id labels token usage and error
        // records in memory.
        return agentAttrs.agentDefinition().getId();
    }

    @Override
    public String toString() {
        return "StudioMethodAgentInvoker[" + "method=" + method + ", agent=" + agent + ']';
    }
}
