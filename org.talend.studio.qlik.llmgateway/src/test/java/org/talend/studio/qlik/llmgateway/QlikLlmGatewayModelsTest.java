/*
 * Exercises the blocking, streaming and streaming-v2 chat models end to end over HTTP on loopback.
 * Two gateway stubs start once for the class on ports the system picks: one serves normal replies,
 * the other the 429 case. Both are stopped after all tests. Streaming tests go through Collector,
 * which records partial text and thinking and turns the final callback into a future the test
 * waits on. Further tests run the v2 model against a small HttpServer sending raw events, convert
 * a history containing a tool call, deliver errors to the caller and sum token usages.
 */
package org.talend.studio.qlik.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialThinkingContext;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils;
import org.talend.studio.qlik.llmgateway.internal.chat.request.MessageObject;
import org.talend.stubs.llmgateway.LlmGatewayStub;

/**
 * The three gateway models against the stand-in gateway on loopback.
 */
class QlikLlmGatewayModelsTest {

    private static final String TOKEN = "test-token";
    private static final String MODEL = "test-model";

    /**
     * Shared by every test and set once in startGateways; no test changes them.
     */
    private static LlmGatewayStub gateway;
    private static LlmGatewayStub throttledGateway;
    private static String baseUrl;
    private static String throttledBaseUrl;

    @BeforeAll
    static void startGateways() throws Exception {
        // The two stubs differ only in the last constructor argument; the throttled one serves the
        // 429 error case.
        gateway = new LlmGatewayStub(TOKEN, List.of(MODEL), -1);
        // start(0) lets the system choose a free port and returns it, so the base URL can only be
        // built after startup.
        baseUrl = "http://127.0.0.1:" + gateway.start(0) + "/api/core/ai-platform";
        throttledGateway = new LlmGatewayStub(TOKEN, List.of(MODEL), 0);
        throttledBaseUrl = "http://127.0.0.1:" + throttledGateway.start(0) + "/api/core/ai-platform";
    }

    @AfterAll
    static void stopGateways() {
        gateway.stop();
        throttledGateway.stop();
    }

    @Test
    void blockingChatReturnsTextAndTokenUsage() {
        QlikLlmGatewayChatModel model = QlikLlmGatewayChatModel.builder().baseUrl(baseUrl).apiKey(TOKEN)
                .modelName(MODEL).build();

        ChatResponse response = model.chat(ChatRequest.builder().messages(UserMessage.from("Hello brave world")).build());

        // The reply repeats the user text, and the usage of 5 input, 5 output and 10 total tokens
        // is what the gateway stub reports for it.
        assertEquals("Hello brave world", response.aiMessage().text());
        assertEquals(FinishReason.STOP, response.finishReason());
        // assertInstanceOf also checks that the usage is the gateway's own type and not a plain
        // TokenUsage.
        QlikLlmGatewayTokenUsage usage = assertInstanceOf(QlikLlmGatewayTokenUsage.class, response.tokenUsage());
        assertEquals(List.of(5, 5, 10), List.of(usage.inputTokenCount(), usage.outputTokenCount(), usage.totalTokenCount()));
    }

    @Test
    void streamingV1SendsPartialsInOrderThenTheCompleteResponse() throws Exception {
        QlikLlmGatewayStreamingChatModel model = QlikLlmGatewayStreamingChatModel.builder().baseUrl(baseUrl)
                .apiKey(TOKEN).modelName(MODEL).streamReport(true).build();

        Collector collector = Collector.chat(model, UserMessage.from("Hello brave world"));

        ChatResponse response = collector.response();
        // Joining the three partials in order gives exactly the final text, so a lost or reordered
        // partial shows up here.
        assertEquals(List.of("Hello ", "brave ", "world"), collector.partials);
        assertEquals("Hello brave world", response.aiMessage().text());
        assertEquals(FinishReason.STOP, response.finishReason());
        assertEquals(List.of(5, 5, 10), List.of(response.tokenUsage().inputTokenCount(),
                response.tokenUsage().outputTokenCount(), response.tokenUsage().totalTokenCount()));
    }

    @Test
    void streamingV2SendsPartialsInOrderThenTheCompleteResponseWithCachedTokens() throws Exception {
        QlikLlmGatewayStreamingV2ChatModel model = QlikLlmGatewayStreamingV2ChatModel.builder().baseUrl(baseUrl)
                .apiKey(TOKEN).modelName(MODEL).streamReport(true).enableCache(true).build();

        // 28 system characters (7 tokens, before the cache point) and 17 user characters: 12 input tokens.
        Collector collector = Collector.chat(model, SystemMessage.from("You are a helpful assistant."),
                UserMessage.from("Hello brave world"));

        ChatResponse response = collector.response();
        assertEquals(List.of("Hello ", "brave ", "world"), collector.partials);
        assertEquals("Hello brave world", response.aiMessage().text());
        assertEquals(FinishReason.STOP, response.finishReason());
        QlikLlmGatewayTokenUsage usage = assertInstanceOf(QlikLlmGatewayTokenUsage.class, response.tokenUsage());
        // The total of 17 is the 12 input tokens plus the 5 output tokens; the 7 cached tokens are
        // counted inside the input, not added on top.
        assertEquals(List.of(12, 7, 5, 17), List.of(usage.inputTokenCount(), usage.inputTokensDetails().cachedTokens(),
                usage.outputTokenCount(), usage.totalTokenCount()));
    }

    @Test
    void toolRoundTrip() throws Exception {
        QlikLlmGatewayStreamingV2ChatModel model = QlikLlmGatewayStreamingV2ChatModel.builder().baseUrl(baseUrl)
                .apiKey(TOKEN).modelName(MODEL).build();
        ToolSpecification weather = ToolSpecification.builder().name("studio_get_weather").description("Weather of a city")
                .parameters(JsonObjectSchema.builder().addStringProperty("city").required("city").build()).build();
        UserMessage question = UserMessage.from("call get_weather {\"city\": \"Paris\"}");

        // The first call must end in a tool call, reported as TOOL_EXECUTION, not in text.
        ChatResponse toolCall = Collector.chat(model, ChatRequest.builder().messages(question).toolSpecifications(weather)
                .build()).response();
        assertEquals(FinishReason.TOOL_EXECUTION, toolCall.finishReason());
        ToolExecutionRequest request = toolCall.aiMessage().toolExecutionRequests().get(0);
        assertEquals("studio_get_weather", request.name());
        // The expected arguments are compact JSON, unlike the spaced text in the question.
        assertEquals("{\"city\":\"Paris\"}", request.arguments());

        // The second call sends the whole history: the question, the model's tool call, and the
        // tool result tied to that same request.
        ChatResponse answer = Collector.chat(model, ChatRequest.builder()
                .messages(question, toolCall.aiMessage(), ToolExecutionResultMessage.from(request, "sunny, 21 C"))
                .toolSpecifications(weather).build()).response();
        assertEquals("Result of studio_get_weather: sunny, 21 C", answer.aiMessage().text());
        assertEquals(FinishReason.STOP, answer.finishReason());
    }

    @Test
    void streamingV2ForwardsAndKeepsTheReasoningOfNativeConverseEvents() throws Exception {
        // A plain HttpServer on a free loopback port serves fixed Converse-style event lines, one
        // JSON object per line.
        HttpServer reasoningGateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reasoningGateway.createContext("/", exchange -> {
            // A response length of 0 makes HttpServer send the body chunked with no set length;
            // closing the exchange in try-with-resources ends the stream.
            exchange.sendResponseHeaders(200, 0);
            try (exchange) {
                // The reasoning block at index 0 and the text block at index 1 have no start
                // events, and the text block has no stop event. The result therefore depends on
                // blocks opening at their first delta and on the open text block being closed when
                // the message ends.
                exchange.getResponseBody().write("""
                        {"messageStart":{"role":"assistant"}}
                        {"contentBlockDelta":{"contentBlockIndex":0,"delta":{"reasoningContent":{"text":"Greet "}}}}
                        {"contentBlockDelta":{"contentBlockIndex":0,"delta":{"reasoningContent":{"text":"back."}}}}
                        {"contentBlockStop":{"contentBlockIndex":0}}
                        {"contentBlockDelta":{"contentBlockIndex":1,"delta":{"text":"Hello"}}}
                        {"messageStop":{"stopReason":"end_turn"}}
                        """.getBytes(StandardCharsets.UTF_8));
            }
        });
        reasoningGateway.start();
        try {
            // The base URL has no path because the context "/" takes every request; returnThinking
            // is set so reasoning is forwarded and kept.
            QlikLlmGatewayStreamingV2ChatModel model = QlikLlmGatewayStreamingV2ChatModel.builder()
                    .baseUrl("http://127.0.0.1:" + reasoningGateway.getAddress().getPort()).apiKey(TOKEN).modelName(MODEL)
                    .returnThinking(true).build();

            Collector collector = Collector.chat(model, UserMessage.from("Hello"));

            ChatResponse response = collector.response();
            // Reasoning arrives as two partial thinking callbacks and is joined into the final
            // message's thinking, kept apart from its text.
            assertEquals(List.of("Greet ", "back."), collector.thinking);
            assertEquals("Greet back.", response.aiMessage().thinking());
            assertEquals("Hello", response.aiMessage().text());
        } finally {
            // Stopping with no delay inside finally frees the port even when an assertion fails.
            reasoningGateway.stop(0);
        }
    }

    @Test
    void historyKeepsTheTextSentBeforeAToolCall() throws Exception {
        // The AI message carries both text and a tool request, the case where the text must not be
        // dropped from the history.
        ToolExecutionRequest request = ToolExecutionRequest.builder().id("t1").name("get_weather")
                .arguments("{\"city\":\"Paris\"}").build();
        List<MessageObject> messages = new ArrayList<>();

        QlikLlmGatewayUtils.convertToQlikLlmGatewayMessages(QlikLlmGatewayChatRequestParameters.EMPTY,
                List.of(UserMessage.from("q"), AiMessage.from("Let me check", List.of(request)),
                        ToolExecutionResultMessage.from(request, "sunny")),
                new ArrayList<>(), messages);

        // The check runs on the serialized JSON, so the test does not depend on how MessageObject
        // stores the text.
        assertTrue(QlikLlmGatewayUtils.OBJECT_MAPPER.writeValueAsString(messages).contains("\"text\":\"Let me check\""));
    }

    /**
     * Blocking callers get the error thrown, streaming callers get it in onError; both carry the
     * HttpException with the status and the gateway's body, which the assistant classifies.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = { "wrong-token|test-model|false|401|Unauthorized",
            "test-token|other-model|false|403|\"code\":\"AI_PLATFORM_025\".*is not available\\. Model must be one of \\[test-model]",
            "test-token|test-model|true|429|\"code\":\"AI_PLATFORM_015\"" })
    void errorsReachTheCallerWithStatusAndBody(String token, String modelName, boolean throttled, int status,
            String bodyPattern) throws Exception {
        // Each row gives token, model, whether to use the throttled stub, the expected status and
        // a body regex, split on '|': a wrong token gives 401, an unknown model 403 and the
        // throttled stub 429.
        String url = throttled ? throttledBaseUrl : baseUrl;
        // maxRetries(0) makes the blocking call fail on the first error instead of retrying it.
        QlikLlmGatewayChatModel blocking = QlikLlmGatewayChatModel.builder().baseUrl(url).apiKey(token)
                .modelName(modelName).maxRetries(0).build();
        QlikLlmGatewayStreamingV2ChatModel streaming = QlikLlmGatewayStreamingV2ChatModel.builder().baseUrl(url)
                .apiKey(token).modelName(modelName).build();

        RuntimeException thrown = assertThrows(RuntimeException.class, () -> blocking.chat("Hello"));
        // The streaming error comes through onError, which fails the Collector's future, so get
        // throws an ExecutionException whose cause is that error.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> Collector.chat(streaming, UserMessage.from("Hello")).response());

        for (Throwable error : List.of(thrown, failed.getCause())) {
            HttpException httpException = httpExceptionIn(error);
            assertEquals(status, httpException.statusCode());
            // The (?s) flag lets .* cross line breaks, so the pattern may match anywhere in a
            // multi-line message; the message doubles as the failure text.
            assertTrue(httpException.getMessage().matches("(?s).*" + bodyPattern + ".*"), httpException.getMessage());
        }
    }

    @Test
    void addingTokenUsagesKeepsTheGatewayTypeAndSumsCachedTokens() {
        QlikLlmGatewayTokenUsage usage = QlikLlmGatewayTokenUsage.builder().inputTokenCount(10).outputTokenCount(2)
                .totalTokenCount(12)
                .inputTokensDetails(QlikLlmGatewayTokenUsage.InputTokensDetails.builder().cachedTokens(4).build())
                .build();

        // langchain4j's AiServices sum as plain + gateway usage.
        TokenUsage sum = TokenUsage.sum(TokenUsage.sum(new TokenUsage(), usage), usage);

        QlikLlmGatewayTokenUsage total = assertInstanceOf(QlikLlmGatewayTokenUsage.class, sum);
        // Each figure doubles: input 10+10=20, cached 4+4=8, output 2+2=4 and total 12+12=24.
        assertEquals(List.of(20, 8, 4, 24), List.of(total.inputTokenCount(), total.inputTokensDetails().cachedTokens(),
                total.outputTokenCount(), total.totalTokenCount()));
    }

    private static HttpException httpExceptionIn(Throwable error) {
        // Walks the cause chain because the HttpException may come wrapped in other exceptions;
        // when none is found, the assertion error carries the original error.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof HttpException httpException) {
                return httpException;
            }
        }
        throw new AssertionError("No HttpException in the cause chain", error);
    }

    /**
     * Records the partial texts and thinking and completes with the final response or the error.
     */
    private static final class Collector implements StreamingChatResponseHandler {

        private final List<String> partials = new ArrayList<>();
        private final List<String> thinking = new ArrayList<>();
        /**
         * Completed once, by onCompleteResponse or by onError, whichever the model calls.
         */
        private final CompletableFuture<ChatResponse> future = new CompletableFuture<>();

        static Collector chat(StreamingChatModel model, ChatMessage... messages) {
            return chat(model, ChatRequest.builder().messages(messages).build());
        }

        static Collector chat(StreamingChatModel model, ChatRequest request) {
            Collector collector = new Collector();
            // The collector is handed back to the test, which reads the results through response()
            // and waits there.
            model.chat(request, collector);
            return collector;
        }

        ChatResponse response() throws Exception {
            // Waits at most 10 seconds, so a stream that never ends fails the test with a
            // TimeoutException instead of hanging.
            return future.get(10, TimeUnit.SECONDS);
        }

        @Override
        public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
            // Partials are appended in callback order, and the tests compare that order with the
            // expected one.
            partials.add(partialResponse.text());
        }

        @Override
        public void onPartialThinking(PartialThinking partialThinking, PartialThinkingContext context) {
            thinking.add(partialThinking.text());
        }

        @Override
        public void onCompleteResponse(ChatResponse completeResponse) {
            future.complete(completeResponse);
        }

        @Override
        public void onError(Throwable error) {
            future.completeExceptionally(error);
        }
    }
}
