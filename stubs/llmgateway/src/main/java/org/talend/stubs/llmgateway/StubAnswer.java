// Stand-in for the remote LLM gateway: derives the answer to one chat request from the request itself.
package org.talend.stubs.llmgateway;

import static org.talend.stubs.llmgateway.LlmGatewayStub.MAPPER;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer to a request as the client writes it ({@code system}, {@code messages} with text,
 * toolUse and toolResult blocks, {@code tools}):
 * <ul>
 * <li>when the last message holds tool results, a text quoting each result with the name of the
 * tool that produced it;</li>
 * <li>else, when the last user text contains {@code call <toolName> <json arguments>} and an
 * offered tool's name ends with {@code <toolName>}, a toolUse of that tool with those arguments;</li>
 * <li>else the last user text itself.</li>
 * </ul>
 * Token counts are text lengths divided by four, rounded up. The input counts every text of the
 * system and messages; the system texts before a cache point count as read from the cache.
 */
final class StubAnswer {

    private static final Pattern CALL = Pattern.compile("\\bcall\\s+([\\w.:-]+)\\s*(\\{.*\\})?", Pattern.DOTALL);

    private final String id = "chatcmpl-" + UUID.randomUUID();
    private final long createdAt = System.currentTimeMillis() / 1000;
    private final String text;
    private final String toolUseId;
    private final String toolName;
    private final String toolInput;
    private final int inputTokens;
    private final int cachedInputTokens;
    private final boolean cachePoint;
    private final int outputTokens;

    private StubAnswer(String text, String toolName, String toolInput, JsonNode request) {
        this.text = text;
        this.toolName = toolName;
        this.toolInput = toolInput;
        this.toolUseId = toolName == null ? null : "tooluse_" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder input = new StringBuilder();
        StringBuilder cached = new StringBuilder();
        boolean seenCachePoint = false;
        for (JsonNode entry : request.path("system")) {
            if (entry.has("cachePoint")) {
                cached.setLength(0);
                cached.append(input);
                seenCachePoint = true;
            }
            input.append(entry.path("text").asText(""));
        }
        for (JsonNode message : request.path("messages")) {
            for (JsonNode block : message.path("content")) {
                input.append(block.path("text").asText(""));
                if (block.has("toolUse")) {
                    input.append(block.path("toolUse").path("input").toString());
                }
                input.append(texts(block.path("toolResult").path("content")));
            }
        }
        this.cachePoint = seenCachePoint;
        this.inputTokens = tokens(input.toString());
        this.cachedInputTokens = tokens(cached.toString());
        this.outputTokens = tokens(toolName == null ? text : toolInput);
    }

    static StubAnswer from(JsonNode request) throws IOException {
        JsonNode messages = request.path("messages");
        JsonNode last = messages.size() == 0 ? MAPPER.createObjectNode() : messages.get(messages.size() - 1);

        List<String> results = new ArrayList<>();
        for (JsonNode block : last.path("content")) {
            JsonNode toolResult = block.path("toolResult");
            if (!toolResult.isMissingNode()) {
                String id = toolResult.path("toolUseId").asText();
                results.add("Result of " + toolNameOf(messages, id) + ": " + texts(toolResult.path("content")));
            }
        }
        if (!results.isEmpty()) {
            return new StubAnswer(String.join("\n", results), null, null, request);
        }

        String userText = "";
        for (JsonNode message : messages) {
            if ("user".equals(message.path("role").asText()) && !texts(message.path("content")).isEmpty()) {
                userText = texts(message.path("content"));
            }
        }
        Matcher call = CALL.matcher(userText);
        if (call.find()) {
            for (JsonNode tool : request.path("tools")) {
                String name = tool.path("toolSpec").path("name").asText("");
                if (!name.isEmpty() && name.endsWith(call.group(1))) {
                    JsonNode arguments = call.group(2) == null ? MAPPER.createObjectNode() : MAPPER.readTree(call.group(2));
                    return new StubAnswer(null, name, MAPPER.writeValueAsString(arguments), request);
                }
            }
        }
        return new StubAnswer(userText, null, null, request);
    }

    /**
     * {"id", "createdAt", "model", "choices": [{"index": 0, "message": {...}, "finishReason"}], "usage"}
     */
    ObjectNode blockingResponse(String model) throws IOException {
        ObjectNode response = header(model);
        ObjectNode choice = response.putArray("choices").addObject().put("index", 0);
        ObjectNode message = choice.putObject("message").put("role", "assistant");
        if (toolName == null) {
            message.putArray("content").addObject().put("text", text);
        } else {
            message.putArray("content").addObject().putObject("toolUse").put("toolUseId", toolUseId)
                    .put("name", toolName).set("input", MAPPER.readTree(toolInput));
        }
        choice.put("finishReason", toolName == null ? "stop" : "tool_calls");
        response.set("usage", usage());
        return response;
    }

    /**
     * v1 stream: one chunk per text piece (or the toolUse id and name, then pieces of its input),
     * then a chunk with the finish reason and, when streamReport is set, the usage.
     */
    List<ObjectNode> v1Chunks(String model, boolean streamReport) {
        List<ObjectNode> chunks = new ArrayList<>();
        if (toolName == null) {
            for (String piece : pieces(text)) {
                ObjectNode chunk = header(model);
                chunk.putArray("choices").addObject().put("index", 0).putObject("delta").put("text", piece);
                chunks.add(chunk);
            }
        } else {
            ObjectNode start = header(model);
            start.putArray("choices").addObject().put("index", 0).putObject("delta").putObject("toolUse")
                    .put("toolUseId", toolUseId).put("name", toolName);
            chunks.add(start);
            for (String piece : halves(toolInput)) {
                ObjectNode chunk = header(model);
                chunk.putArray("choices").addObject().put("index", 0).putObject("delta").putObject("toolUse")
                        .put("input", piece);
                chunks.add(chunk);
            }
        }
        ObjectNode last = header(model);
        last.putArray("choices").addObject().put("index", 0).put("finishReason", toolName == null ? "stop" : "tool_calls");
        if (streamReport) {
            last.set("usage", usage());
        }
        chunks.add(last);
        return chunks;
    }

    /**
     * v2 stream: messageStart, one content block (text deltas, or a toolUse start and input
     * deltas) and its stop, messageStop, and when streamReport is set the metadata with the usage
     * (inputTokens there leave out the cached tokens).
     */
    List<ObjectNode> v2Events(boolean streamReport) {
        List<ObjectNode> events = new ArrayList<>();
        ObjectNode messageStart = MAPPER.createObjectNode();
        messageStart.putObject("messageStart").put("role", "assistant");
        events.add(messageStart);
        if (toolName == null) {
            for (String piece : pieces(text)) {
                ObjectNode delta = MAPPER.createObjectNode();
                delta.putObject("contentBlockDelta").put("contentBlockIndex", 0).putObject("delta").put("text", piece);
                events.add(delta);
            }
        } else {
            ObjectNode start = MAPPER.createObjectNode();
            start.putObject("contentBlockStart").put("contentBlockIndex", 0).putObject("start").putObject("toolUse")
                    .put("toolUseId", toolUseId).put("name", toolName);
            events.add(start);
            for (String piece : halves(toolInput)) {
                ObjectNode delta = MAPPER.createObjectNode();
                delta.putObject("contentBlockDelta").put("contentBlockIndex", 0).putObject("delta").putObject("toolUse")
                        .put("input", piece);
                events.add(delta);
            }
        }
        ObjectNode blockStop = MAPPER.createObjectNode();
        blockStop.putObject("contentBlockStop").put("contentBlockIndex", 0);
        events.add(blockStop);
        ObjectNode messageStop = MAPPER.createObjectNode();
        messageStop.putObject("messageStop").put("stopReason", toolName == null ? "end_turn" : "tool_use");
        events.add(messageStop);
        if (streamReport) {
            ObjectNode metadata = MAPPER.createObjectNode();
            ObjectNode usage = metadata.putObject("metadata");
            usage.putObject("usage").put("inputTokens", inputTokens - cachedInputTokens).put("outputTokens", outputTokens)
                    .put("totalTokens", inputTokens + outputTokens).put("cacheReadInputTokens", cachedInputTokens)
                    .put("cacheWriteInputTokens", 0);
            usage.putObject("metrics").put("latencyMs", 1);
            events.add(metadata);
        }
        return events;
    }

    private ObjectNode header(String model) {
        return MAPPER.createObjectNode().put("id", id).put("createdAt", createdAt).put("model", model);
    }

    /**
     * promptTokens include the cached tokens; cacheReadInputTokens is sent when the request has a
     * cache point.
     */
    private ObjectNode usage() {
        ObjectNode usage = MAPPER.createObjectNode().put("promptTokens", inputTokens).put("completionTokens", outputTokens)
                .put("totalTokens", inputTokens + outputTokens);
        if (cachePoint) {
            usage.put("cacheReadInputTokens", cachedInputTokens);
        }
        return usage;
    }

    private static String toolNameOf(JsonNode messages, String toolUseId) {
        for (JsonNode message : messages) {
            for (JsonNode block : message.path("content")) {
                if (toolUseId.equals(block.path("toolUse").path("toolUseId").asText())) {
                    return block.path("toolUse").path("name").asText();
                }
            }
        }
        return toolUseId;
    }

    private static String texts(JsonNode content) {
        StringBuilder texts = new StringBuilder();
        for (JsonNode block : content) {
            texts.append(block.path("text").asText(""));
        }
        return texts.toString();
    }

    /**
     * Splits after each run of whitespace, so the pieces join back to the text.
     */
    private static String[] pieces(String text) {
        return text.isEmpty() ? new String[0] : text.split("(?<=\\s)(?=\\S)");
    }

    private static String[] halves(String json) {
        int middle = json.length() / 2;
        return middle == 0 ? new String[] { json } : new String[] { json.substring(0, middle), json.substring(middle) };
    }

    private static int tokens(String text) {
        return (text.length() + 3) / 4;
    }
}
