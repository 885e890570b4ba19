// Stand-in for the remote LLM gateway: a small HTTP server on a loopback port that answers chat completions.
package org.talend.stubs.llmgateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Serves {@code POST <any prefix>/chat/completions} on 127.0.0.1. A request must carry
 * {@code Authorization: Bearer <token>} (else 401), stay under the rate limit (else 429) and name
 * a listed model (else 403, code AI_PLATFORM_025). It is then answered from its own messages by
 * {@link StubAnswer}: as one JSON object, as the v1 stream, or as the v2 event stream.
 *
 * <p>
 * Settings, as system properties or as {@code key=value} arguments of {@link #main} (arguments
 * win): {@code llmgateway.stub.port} / {@code port} (default 18080, 0 picks a free port),
 * {@code llmgateway.stub.token} / {@code token} (default "stub-token"),
 * {@code llmgateway.stub.models} / {@code models} (comma separated, default "stub-model"),
 * {@code llmgateway.stub.rateLimit} / {@code rateLimit}: chat requests accepted per minute, a
 * negative value (the default) means no limit and 0 throttles every request.
 *
 * <p>
 * In-process users (tests) can also make the next chat requests fail with {@link #failNext} and
 * read how many chat requests came in with {@link #getChatRequestCount()}.
 */
public class LlmGatewayStub {

    private static final Logger LOGGER = Logger.getLogger(LlmGatewayStub.class.getName());

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String CHAT_COMPLETIONS_PATH = "/chat/completions";

    private final String token;
    private final List<String> models;
    private final int rateLimit;
    private final Deque<Long> acceptedRequestTimes = new ArrayDeque<>();
    private final Deque<ObjectNode> pendingFailures = new ArrayDeque<>();
    private int chatRequestCount;

    private HttpServer server;
    private ExecutorService executor;

    public LlmGatewayStub(String token, List<String> models, int rateLimit) {
        this.token = token;
        this.models = models;
        this.rateLimit = rateLimit;
    }

    /**
     * Starts the server on 127.0.0.1 and returns the port it is bound to (port 0 picks a free one).
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "llm-gateway-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith(CHAT_COMPLETIONS_PATH)) {
                sendError(exchange, 404, null, "Not Found", "No endpoint " + exchange.getRequestMethod() + " " + path);
                return;
            }
            ObjectNode failure = nextChatRequest();
            if (failure != null) {
                sendError(exchange, failure.path("statusCode").asInt(), failure.path("code").asText(null),
                        failure.path("title").asText(), failure.path("detail").asText());
                return;
            }
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, null, "Unauthorized", "Missing or invalid bearer token");
                return;
            }
            if (!acceptWithinRateLimit()) {
                sendError(exchange, 429, "AI_PLATFORM_015", "Too many requests",
                        "Rate limit of " + rateLimit + " requests per minute reached");
                return;
            }
            JsonNode request;
            try {
                request = MAPPER.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                sendError(exchange, 400, null, "Bad Request", "Request body is not JSON: " + e.getMessage());
                return;
            }
            String model = request.path("model").asText("");
            if (!models.contains(model)) {
                sendError(exchange, 403, "AI_PLATFORM_025", "Request validation failed",
                        "Model '" + model + "' is not available. Model must be one of " + models);
                return;
            }
            boolean stream = request.path("stream").asBoolean(false);
            boolean v2 = "2".equals(request.path("streamResponseVersion").asText());
            LOGGER.info(() -> "POST " + path + " model=" + model + (stream ? (v2 ? " stream v2" : " stream v1") : ""));

            StubAnswer answer = StubAnswer.from(request);
            if (!stream) {
                byte[] body = MAPPER.writeValueAsBytes(answer.blockingResponse(model));
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            boolean streamReport = request.path("streamReport").asBoolean(false);
            exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            List<ObjectNode> events = v2 ? answer.v2Events(streamReport) : answer.v1Chunks(model, streamReport);
            for (ObjectNode event : events) {
                out.write(MAPPER.writeValueAsBytes(event));
                out.write('\n');
                out.flush();
            }
        }
    }

    /**
     * Makes the next {@code times} chat requests fail with this status and error body ({@code code}
     * may be null), before any other check.
     */
    public synchronized void failNext(int times, int status, String code, String title, String detail) {
        for (int i = 0; i < times; i++) {
            ObjectNode error = MAPPER.createObjectNode().put("statusCode", status).put("title", title).put("detail", detail);
            pendingFailures.addLast(code == null ? error : error.put("code", code));
        }
    }

    /**
     * The number of chat requests received so far.
     */
    public synchronized int getChatRequestCount() {
        return chatRequestCount;
    }

    private synchronized ObjectNode nextChatRequest() {
        chatRequestCount++;
        return pendingFailures.pollFirst();
    }

    /**
     * Counts the request if fewer than rateLimit requests were accepted in the last minute.
     */
    private synchronized boolean acceptWithinRateLimit() {
        if (rateLimit < 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        while (!acceptedRequestTimes.isEmpty() && acceptedRequestTimes.peekFirst() < now - 60_000) {
            acceptedRequestTimes.removeFirst();
        }
        if (acceptedRequestTimes.size() >= rateLimit) {
            return false;
        }
        acceptedRequestTimes.addLast(now);
        return true;
    }

    private static void sendError(HttpExchange exchange, int status, String code, String title, String detail)
            throws IOException {
        ObjectNode error = MAPPER.createObjectNode();
        if (code != null) {
            error.put("code", code);
        }
        error.put("statusCode", status).put("title", title).put("detail", detail);
        byte[] body = MAPPER.writeValueAsBytes(error);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            String[] keyValue = arg.split("=", 2);
            if (keyValue.length == 2) {
                settings.put(keyValue[0], keyValue[1]);
            }
        }
        int port = Integer.parseInt(setting(settings, "port", "18080"));
        String token = setting(settings, "token", "stub-token");
        List<String> models = Arrays.asList(setting(settings, "models", "stub-model").split("\\s*,\\s*"));
        int rateLimit = Integer.parseInt(setting(settings, "rateLimit", "-1"));

        int boundPort = new LlmGatewayStub(token, models, rateLimit).start(port);
        LOGGER.info(() -> "LLM gateway stand-in listening on http://127.0.0.1:" + boundPort
                + "/api/core/ai-platform (POST .../chat/completions), models " + models);
    }

    private static String setting(Map<String, String> args, String key, String defaultValue) {
        return args.getOrDefault(key, System.getProperty("llmgateway.stub." + key, defaultValue));
    }
}
