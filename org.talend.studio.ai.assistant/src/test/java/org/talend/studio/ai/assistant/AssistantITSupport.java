package org.talend.studio.ai.assistant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.talend.commons.exception.CommonExceptionHandler;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IAssistantQuestion;
import org.talend.stubs.llmgateway.LlmGatewayStub;
import org.talend.studio.ai.assistant.api.assistant.Assistants;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.DefaultAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.IBrowserUiHandler;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.service.QlikLLMInfoProvider;

/**
 * Shared helpers of the in-framework tests ({@code *IT}, run inside the program by {@code stubs/runtime/start.sh --test}):
 * the stand-in gateway, in-process on the port of {@code qlik.llmgateway.url}; assistants built as the chat view builds
 * them, with a UI handler that records what the task sends to the page; host questions for
 * {@code AiAssistantService.processQuestions}.
 */
public final class AssistantITSupport {

    public static final String SUPERVISOR = "supervisor_globalSupervisor";

    /** Time allowed for one answer. */
    public static final long TIMEOUT_SECONDS = 60;

    private static LlmGatewayStub gateway;

    private AssistantITSupport() {
    }

    /**
     * The stand-in gateway, started on the first call on the port of {@code qlik.llmgateway.url}, with the token and
     * model of {@code qlik.llmgateway.token/model} (the command line of the test run sets them).
     */
    public static synchronized LlmGatewayStub gateway() {
        if (gateway == null) {
            int port = URI.create(System.getProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_URL)).getPort();
            LlmGatewayStub stub = new LlmGatewayStub(System.getProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_TOKEN),
                    Arrays.asList(System.getProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_MODEL)), -1);
            try {
                stub.start(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            gateway = stub;
        }
        return gateway;
    }

    /**
     * Builds an assistant of the agent as the chat view does ({@code Assistants.createAssistant} with a
     * {@code DefaultAssistantTask} on the handler); the gateway is started first.
     */
    public static IAssistant createAssistant(String agentId, IBrowserUiHandler ui) throws Throwable {
        gateway();
        String assistantId = UUID.randomUUID().toString();
        return Assistants.get().createAssistant(assistantId, agentId, new DefaultAssistantTask(assistantId, ui), null);
    }

    /**
     * Sends one chat message as the chat view does ({@code checkRuntimeConfiguration}, then {@code handleChat} with an
     * empty context) and waits until the task finishes its response.
     */
    public static RecordingUi chat(IAssistant assistant, RecordingUi ui, String message) throws Throwable {
        ui.expectFinish();
        assistant.checkRuntimeConfiguration();
        assistant.handleChat("", message);
        ui.awaitFinish();
        return ui;
    }

    /**
     * A new assistant of the agent, one message sent to it and its response finished; the assistant is disposed.
     */
    public static RecordingUi chat(String agentId, String message) throws Throwable {
        RecordingUi ui = new RecordingUi();
        IAssistant assistant = createAssistant(agentId, ui);
        try {
            return chat(assistant, ui, message);
        } finally {
            assistant.dispose();
        }
    }

    /**
     * Runs the action with the system property set to the value (removed when null), then restores it.
     */
    public static <T> T withProperty(String key, String value, ThrowingSupplier<T> action) throws Throwable {
        String old = System.getProperty(key);
        setProperty(key, value);
        try {
            return action.get();
        } finally {
            setProperty(key, old);
        }
    }

    private static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Collects the messages the code logs through the host's {@code CommonExceptionHandler} (java.util.logging) until
     * closed.
     */
    public static LogCapture captureLog() {
        return new LogCapture();
    }

    public static class LogCapture extends Handler implements AutoCloseable {

        private static final Logger LOGGER = Logger.getLogger(CommonExceptionHandler.class.getName());

        private final List<String> messages = new CopyOnWriteArrayList<>();

        LogCapture() {
            LOGGER.addHandler(this);
        }

        /** The messages logged so far that contain the text. */
        public List<String> containing(String text) {
            return messages.stream().filter(m -> m.contains(text)).toList();
        }

        @Override
        public void publish(LogRecord logRecord) {
            messages.add(String.valueOf(logRecord.getMessage()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            LOGGER.removeHandler(this);
        }
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Throwable;
    }

    /**
     * A host question for {@code AiAssistantService.processQuestions}; it records its answer or error.
     */
    public static class Question implements IAssistantQuestion {

        private final String assistantId;

        private final String question;

        private final Map<String, Object> parameters;

        private final Supplier<Object> builtinAnswer;

        public Object answer;

        public Throwable error;

        public Question(String assistantId, String question, Map<String, Object> parameters, Supplier<Object> builtinAnswer) {
            this.assistantId = assistantId;
            this.question = question;
            this.parameters = parameters;
            this.builtinAnswer = builtinAnswer;
        }

        @Override
        public String getAssistantId() {
            return assistantId;
        }

        @Override
        public String getLabel() {
            return "it";
        }

        @Override
        public String getQuestion() {
            return question;
        }

        @Override
        public Supplier<Object> getBuiltinAnswer() {
            return builtinAnswer;
        }

        @Override
        public Map<String, Object> getParameters() {
            return parameters;
        }

        @Override
        public Map<String, Object> getAdditionalInjectableDatas() {
            return null;
        }

        @Override
        public boolean showProgress() {
            return false;
        }

        @Override
        public void onAnswer(Object answer) {
            this.answer = answer;
        }

        @Override
        public void onError(Throwable e) {
            this.error = e;
        }
    }

    /**
     * The chat page's side of the task: records every call with a snapshot of its argument, answers file permission
     * requests with {@link #filePermissionAnswer} (the request unchanged by default), and lets a test wait for
     * {@code finishResponse}.
     */
    public static class RecordingUi implements IBrowserUiHandler {

        /**
         * One call of the handler: the method's name, the argument and, when it is a ResponseModel, its text, error
         * message and token usage at the time of the call (the task reuses its models).
         */
        public record Call(String method, Object arg, String text, String error, String tokenUsage) {
        }

        private final List<Call> calls = new ArrayList<>();

        private volatile CountDownLatch finished = new CountDownLatch(1);

        public volatile Function<ChatFilePermission, ChatFilePermission> filePermissionAnswer = request -> request;

        /** Every call so far, in order. */
        public synchronized List<Call> calls() {
            return new ArrayList<>(calls);
        }

        /** The calls of one method, in order. */
        public synchronized List<Call> calls(String method) {
            return calls.stream().filter(c -> c.method().equals(method)).toList();
        }

        /** The last finishResponse model. */
        public ResponseModel finished() {
            List<Call> done = calls("finishResponse");
            return done.isEmpty() ? null : (ResponseModel) done.get(done.size() - 1).arg();
        }

        /** The response texts sent with updateResponse, in order. */
        public List<String> updates() {
            return calls("updateResponse").stream().map(Call::text).toList();
        }

        /** Arms the wait for the next finishResponse. */
        public void expectFinish() {
            finished = new CountDownLatch(1);
        }

        /** Waits for finishResponse, at most {@link AssistantITSupport#TIMEOUT_SECONDS}. */
        public void awaitFinish() throws InterruptedException {
            if (!finished.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new AssertionError("no finishResponse within " + TIMEOUT_SECONDS + " s; calls: " + calls());
            }
        }

        /** The error messages shown, in order. */
        public List<String> errors() {
            return calls().stream().map(Call::error).filter(e -> e != null).toList();
        }

        private synchronized void record(String method, Object arg) {
            ResponseModel resp = arg instanceof ResponseModel model ? model : null;
            String text = resp != null && resp.getMessage() != null ? resp.getMessage().toString() : null;
            calls.add(new Call(method, arg, text, resp != null && resp.isHasError() ? String.valueOf(resp.getErrorMsg()) : null,
                    resp != null ? resp.getTokenUsage() : null));
        }

        @Override
        public void updateResponse(ResponseModel respModel) {
            record("updateResponse", respModel);
        }

        @Override
        public void finishResponse(ResponseModel respModel) {
            record("finishResponse", respModel);
            finished.countDown();
        }

        @Override
        public void updateTitle(String title) {
            record("updateTitle", title);
        }

        @Override
        public void showModificationDetails(AssistantTaskSession modification) {
            record("showModificationDetails", modification);
        }

        @Override
        public void askUserForClarification(Clarification cqsFields) {
            record("askUserForClarification", cqsFields);
        }

        @Override
        public ChatFilePermission requestFilePermission(ChatFilePermission permissionRequest) {
            record("requestFilePermission", permissionRequest);
            return filePermissionAnswer.apply(permissionRequest);
        }
    }
}
