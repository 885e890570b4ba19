/*
 * Call append once for each streamed chunk and build at the end. Each single-value field is
 * overwritten by every non-empty value, so the last one seen wins. Text deltas are concatenated in
 * arrival order. Tool call fragments are grouped by choice index into an id, a name and an
 * argument string. build reads the holders without clearing them, so a later build also includes
 * chunks appended after an earlier one.
 */
package org.talend.studio.qlik.llmgateway;

import static dev.langchain4j.internal.Utils.isNullOrBlank;
import static dev.langchain4j.internal.Utils.isNullOrEmpty;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.finishReasonFrom;
import static org.talend.studio.qlik.llmgateway.internal.QlikLlmGatewayUtils.tokenUsageFrom;

import dev.langchain4j.Internal;
import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.talend.studio.qlik.llmgateway.internal.ParsedAndRawResponse;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionChoice;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionResponse;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseContent;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseToolUse;

/**
 * Collects the chunks of a v1 stream into the complete response: the text fragments in order,
 * one tool call per choice index, and the last id, model, creation time, finish reason and usage
 * seen. Chunks arrive on the HTTP client's thread, hence the thread-safe holders.
 */
@Internal
public class QlikLlmGatewayStreamingResponseBuilder {

    /**
     * Receives every non-empty text delta in arrival order.
     */
    private final StringBuffer contentBuilder = new StringBuffer();
    /**
     * Sorted by choice index, so build emits tool calls in ascending index order: fragments that
     * start at index 1 and then index 0 come out as 0, 1.
     */
    private final Map<Integer, ToolUseBuilder> indexToToolUseBuilder = new ConcurrentSkipListMap<>();

    private final AtomicReference<String> id = new AtomicReference<>();
    private final AtomicReference<Long> createdAt = new AtomicReference<>();
    private final AtomicReference<String> model = new AtomicReference<>();
    private final AtomicReference<TokenUsage> tokenUsage = new AtomicReference<>();
    private final AtomicReference<FinishReason> finishReason = new AtomicReference<>();
    private final AtomicReference<SuccessfulHttpResponse> rawHttpResponse = new AtomicReference<>();

    /**
     * The gateway's v1 chunks carry no reasoning text, so returnThinking has nothing to collect.
     */
    public QlikLlmGatewayStreamingResponseBuilder(boolean returnThinking) {
    }

    public void append(ParsedAndRawResponse<ChatCompletionResponse> parsedAndRawResponse) {
        if (parsedAndRawResponse == null) {
            return;
        }
        // Checked before the parsed body, so a chunk with no body still records its HTTP response.
        if (parsedAndRawResponse.rawHttpResponse() != null) {
            rawHttpResponse.set(parsedAndRawResponse.rawHttpResponse());
        }
        ChatCompletionResponse partialResponse = parsedAndRawResponse.parsedResponse();
        if (partialResponse == null) {
            return;
        }
        // Blank ids and models are skipped, so a later chunk that omits them keeps the value seen
        // earlier.
        if (!isNullOrBlank(partialResponse.id())) {
            id.set(partialResponse.id());
        }
        if (partialResponse.createdAt() != null) {
            createdAt.set(partialResponse.createdAt());
        }
        if (!isNullOrBlank(partialResponse.model())) {
            model.set(partialResponse.model());
        }
        // Replaces rather than adds: the usage from the last chunk that carries one is the usage
        // reported.
        if (partialResponse.usage() != null) {
            tokenUsage.set(tokenUsageFrom(partialResponse.usage()));
        }

        List<ChatCompletionChoice> choices = partialResponse.choices();
        // Only the first choice of a chunk is read.
        if (isNullOrEmpty(choices) || choices.get(0) == null) {
            return;
        }
        ChatCompletionChoice choice = choices.get(0);
        // Read before the delta check, so a chunk that has a finish reason but no delta still
        // records it.
        if (choice.finishReason() != null) {
            finishReason.set(finishReasonFrom(choice.finishReason()));
        }
        ResponseContent delta = choice.delta();
        if (delta == null) {
            return;
        }
        if (!isNullOrEmpty(delta.text())) {
            contentBuilder.append(delta.text());
        }
        ResponseToolUse toolUse = delta.toolUse();
        if (toolUse != null) {
            // A missing index counts as 0, so fragments without an index join the tool call at
            // index 0.
            int index = choice.index() == null ? 0 : choice.index();
            ToolUseBuilder builder = indexToToolUseBuilder.computeIfAbsent(index, i -> new ToolUseBuilder());
            // A null id or name keeps the earlier value, while argument pieces are concatenated:
            // "{\"a\":" followed by "1}" gives "{\"a\":1}".
            if (toolUse.toolUseId() != null) {
                builder.id.set(toolUse.toolUseId());
            }
            if (toolUse.name() != null) {
                builder.name.set(toolUse.name());
            }
            if (toolUse.inputStr() != null) {
                builder.arguments.append(toolUse.inputStr());
            }
        }
    }

    public ChatResponse build() {
        String text = contentBuilder.toString();
        // One request per index, holding whatever id, name and joined arguments reached it; an
        // index that only received arguments gets a null id and name.
        List<ToolExecutionRequest> toolExecutionRequests = indexToToolUseBuilder.values().stream()
                .map(builder -> ToolExecutionRequest.builder().id(builder.id.get()).name(builder.name.get())
                        .arguments(builder.arguments.toString()).build())
                .collect(Collectors.toList());
        // Empty text becomes null, so an answer made only of tool calls has no text.
        AiMessage aiMessage = AiMessage.builder().text(isNullOrEmpty(text) ? null : text)
                .toolExecutionRequests(toolExecutionRequests).build();

        // Each field is the last value seen, and a field no chunk sent stays null.
        QlikLlmGatewayChatResponseMetadata metadata = QlikLlmGatewayChatResponseMetadata.builder().id(id.get())
                .modelName(model.get()).tokenUsage(tokenUsage.get()).finishReason(finishReason.get())
                .created(createdAt.get()).rawHttpResponse(rawHttpResponse.get()).build();
        return ChatResponse.builder().aiMessage(aiMessage).metadata(metadata).build();
    }

    /**
     * Gathers the fragments of the tool call at one choice index.
     */
    private static final class ToolUseBuilder {
        private final AtomicReference<String> id = new AtomicReference<>();
        private final AtomicReference<String> name = new AtomicReference<>();
        private final StringBuffer arguments = new StringBuffer();
    }
}
