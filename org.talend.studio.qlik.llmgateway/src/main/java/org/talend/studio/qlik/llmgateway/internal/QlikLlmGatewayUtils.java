/*
 * Converts between langchain4j chat types and the LLM Gateway's request and response models. On
 * the way out, toQlikLlmGatewayChatRequest calls convertToQlikLlmGatewayMessages to split the
 * conversation into system entries and other messages, pairing each assistant tool call with its
 * result. It also calls toTools to map tool specifications, and when caching is enabled each
 * non-empty list gets a trailing default cache point. On the way back, aiMessageFrom,
 * tokenUsageFrom and finishReasonFrom turn parts of the gateway reply into langchain4j values. All
 * methods are static and share no state beyond the ObjectMapper constant.
 */
package org.talend.studio.qlik.llmgateway.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.Internal;
import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.UnsupportedFeatureException;
import dev.langchain4j.internal.Exceptions;
import dev.langchain4j.internal.JsonSchemaElementUtils;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.internal.ValidationUtils;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.ResponseFormatType;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonRawSchema;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talend.studio.qlik.llmgateway.QlikLlmGatewayChatRequestParameters;
import org.talend.studio.qlik.llmgateway.QlikLlmGatewayTokenUsage;
import org.talend.studio.qlik.llmgateway.internal.chat.request.Cache;
import org.talend.studio.qlik.llmgateway.internal.chat.request.CachePoint;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ChatCompletionRequest;
import org.talend.studio.qlik.llmgateway.internal.chat.request.Message;
import org.talend.studio.qlik.llmgateway.internal.chat.request.MessageObject;
import org.talend.studio.qlik.llmgateway.internal.chat.request.RequestContent;
import org.talend.studio.qlik.llmgateway.internal.chat.request.SystemMessageObject;
import org.talend.studio.qlik.llmgateway.internal.chat.request.Tool;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ToolObject;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ToolResult;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ToolResultMessage;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ToolSpec;
import org.talend.studio.qlik.llmgateway.internal.chat.response.AssistantMessage;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionResponse;
import org.talend.studio.qlik.llmgateway.internal.chat.response.FunctionCall;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseContent;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseFormat;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseToolUse;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ToolCall;
import org.talend.studio.qlik.llmgateway.internal.shared.Usage;

@Internal
public class QlikLlmGatewayUtils {

    public static final String DEFAULT_QLIK_LLM_GATEWAY_URL = "https://llm-gateway.example/api/core/ai-platform";
    public static final String DEFAULT_USER_AGENT = "langchain4j-qlik-llmgateway";

    /**
     * The default ObjectMapper that is used to serialize and deserialize JSON strings.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Converts a list of LangChain4j's {@link ChatMessage}s to a list of LLM Gateway Native's {@link MessageObject}s.
     *
     * @param parameters LLM Gateway parameters
     * @param langchain4jMessages Input messages of LangChain4j
     * @param qlikSystemMessages Output parameter. After calling the method, this list will be populated with converted Qlik LLM Gateway System messages.
     * @param qlikMessages Output parameter. After calling the method, this list will be populated with converted Qlik LLM Gateway messages
     *                           (excluding the system message).
     */
    public static void convertToQlikLlmGatewayMessages(
            final QlikLlmGatewayChatRequestParameters parameters,
            final List<ChatMessage> langchain4jMessages,
            final List<SystemMessageObject> qlikSystemMessages,
            final List<MessageObject> qlikMessages) {

        // First pass indexes every tool result by its id, so a result can be attached to the
        // assistant message that requested it wherever it sits in the list. A blank id fails fast
        // in ensureNotBlank; with duplicate ids the later message wins.
        Map<String, dev.langchain4j.data.message.ToolExecutionResultMessage> toolResultMap = new HashMap<>();
        for (ChatMessage message : langchain4jMessages) {
            if (message instanceof dev.langchain4j.data.message.ToolExecutionResultMessage) {
                var toolExecutionResultMessage = (dev.langchain4j.data.message.ToolExecutionResultMessage) message;
                ValidationUtils.ensureNotBlank(toolExecutionResultMessage.id(), String.format("Tool execution result message must have an id to match with tool execution request. Message: %s", toolExecutionResultMessage));
                toolResultMap.put(toolExecutionResultMessage.id(), toolExecutionResultMessage);
            }
        }
        // Results already sent alongside their assistant message are remembered here and skipped
        // when the main loop reaches them, so none is emitted twice. A result whose id no request
        // names is never visited, so it reaches the fallback branch and goes out as its own tool
        // result message.
        Collection<ChatMessage> visitedToolResults = new HashSet<>();
        for (ChatMessage message : langchain4jMessages) {
            if (message instanceof dev.langchain4j.data.message.ToolExecutionResultMessage && visitedToolResults.contains(message)) {
                continue;
            }
            if (message instanceof AiMessage) {
                var aiMessage = (AiMessage) message;
                var toolExecutionRequests = aiMessage.toolExecutionRequests();
               // Create a separate assistant message for content (if it exists)
                if (aiMessage.hasToolExecutionRequests() && Utils.isNotNullOrBlank(aiMessage.text())) {
                    // Required because toQlikLlmGatewayMessage keeps only the tool_use blocks of a
                    // message that has tool calls; without this step such text would be lost.
                    qlikMessages.add(AssistantMessage.from(ResponseContent.builder().text(aiMessage.text()).build()));
                }
                qlikMessages.add(toQlikLlmGatewayMessage(message));
                // Collect the results of all tool calls into a single tool result message
                if (toolExecutionRequests != null && !toolExecutionRequests.isEmpty()) {
                    // Contents follow the order of the requests, not of the results: requests a
                    // then b, with the result for b listed before the result for a, still give
                    // [result a, result b] right after the assistant message.
                    List<RequestContent> toolResultsContents = new ArrayList<>();
                    for (var toolExecutionRequest : toolExecutionRequests) {
                        var toolResultMessage = toolResultMap.get(toolExecutionRequest.id());
                        if (toolResultMessage != null) {
                            visitedToolResults.add(toolResultMessage);
                            toolResultsContents.add(RequestContent.builder().toolResult(ToolResult.from(toolResultMessage.id(), toolResultMessage.text())).build());
                        } else {
                            // Each request needs a matching result somewhere in the input; one
                            // missing id aborts the conversion with IllegalArgumentException,
                            // leaving the output lists partly filled.
                            throw Exceptions.illegalArgument("No tool execution result message found for tool execution request id: " + toolExecutionRequest.id());
                        }
                    }
                    qlikMessages.add(ToolResultMessage.builder().content(toolResultsContents).build());
                }
            } else if (message instanceof SystemMessage) {
                // System messages are pulled out of the conversation wherever they occur, keeping
                // their relative order.
                qlikSystemMessages.add(toQlikLlmGatewaySystemMessage((SystemMessage) message));
            } else {
                // Fallback for other message types (e.g., UserMessage, ToolExecutionResultMessage)
                qlikMessages.add(toQlikLlmGatewayMessage(message));
            }
        }
        
        if (parameters.enableCache() == Boolean.TRUE) { 
            // A null enableCache counts as off; the cache point is appended last, after every
            // converted system message.
            if (!qlikSystemMessages.isEmpty()) {
                //No need to add another cache point if no message
                qlikSystemMessages.add(Cache.from(CachePoint.from("default")));
            }
        }
    }

    /**
     * Carries over only the text of the system message.
     */
    public static SystemMessageObject toQlikLlmGatewaySystemMessage(SystemMessage systemMessage) {
        return org.talend.studio.qlik.llmgateway.internal.chat.request.SystemMessage.from(systemMessage.text());
    }

    /**
     * Converts one non-system message on its own; system messages and any type other than user,
     * assistant or tool result raise IllegalArgumentException.
     */
    public static Message toQlikLlmGatewayMessage(ChatMessage message) {

        if (message instanceof SystemMessage) {
            throw new IllegalArgumentException("message can't be system message");
        }

        if (message instanceof UserMessage) {
            var userMessage = (UserMessage) message;
            // Each user content part goes through toQlikLlmGatewayContent, which accepts only
            // TextContent, so a user message with any other part type makes the call throw; the
            // sender name is kept.
            return org.talend.studio.qlik.llmgateway.internal.chat.request.UserMessage.builder()
                    .content(userMessage.contents().stream().map(QlikLlmGatewayUtils::toQlikLlmGatewayContent)
                    .collect(Collectors.toList()))
                    .name(userMessage.name()).build();
        }

        if (message instanceof AiMessage) {
            var aiMessage = (AiMessage) message;
            if (!aiMessage.hasToolExecutionRequests()) {
                // Without tool calls the message becomes one text block, with the text passed
                // through as is, null included.
                return AssistantMessage.from(ResponseContent.builder().text(aiMessage.text()).build());
            } else {
                // The first request's id picks the form: with a null id only that first request is
                // sent, as a tool_use without an id, and any further requests are left out;
                // otherwise every request becomes a tool_use block with its id, in list order.
                var toolExecutionRequest = aiMessage.toolExecutionRequests().get(0);
                if (toolExecutionRequest.id() == null) {
                    var argObj = convertToolInputToObject(toolExecutionRequest);
                    var toolUse = ResponseToolUse.builder().name(toolExecutionRequest.name()).input(argObj).build();
                    return AssistantMessage.builder().content(List.of(ResponseContent.builder().toolUse(toolUse).build())).build();
                } else {
                    List<ResponseContent> toolCalls = aiMessage.toolExecutionRequests().stream().map(r -> {
                        var argObj = convertToolInputToObject(r);
                        return ResponseContent.builder().toolUse(ResponseToolUse.builder().toolUseId(r.id()).name(r.name()).input(argObj).build()).build();
                    }).collect(Collectors.toList());
                    return AssistantMessage.builder().content(toolCalls).build();
                }
            }
        }

        if (message instanceof dev.langchain4j.data.message.ToolExecutionResultMessage) {
            var toolExecutionResultMessage = (dev.langchain4j.data.message.ToolExecutionResultMessage) message;
            // A result reaching this branch stands alone and is wrapped as a one-entry tool result
            // message.
            return ToolResultMessage.from(ToolResult.from(toolExecutionResultMessage.id(), toolExecutionResultMessage.text()));
        }

        throw Exceptions.illegalArgument("Unknown message type: " + message.type());
    }

    /**
     * Turns the request's JSON argument string into a Map for the tool_use input. Null or empty
     * arguments are read as "{}" and give an empty map. Any parse failure, including valid JSON
     * that is not an object such as [1], is caught and the raw string is wrapped under the key
     * "Bad input", so the conversion does not throw here: arguments x give {Bad input=x}.
     */
    private static Object convertToolInputToObject(ToolExecutionRequest toolExecutionRequest) {
        String arguments = toolExecutionRequest.arguments();
        if (Utils.isNullOrEmpty(arguments)) {
            arguments = "{}";
        }
        Object argObj = null;
            try {
                argObj = OBJECT_MAPPER.readValue(arguments, Map.class);
            } catch (Throwable e) {
               argObj = Map.of("Bad input", arguments);
            }
        return argObj;
    }

    /**
     * Only text parts are supported; any other content type raises IllegalArgumentException naming
     * the content.
     */
    private static RequestContent toQlikLlmGatewayContent(Content content) {
        if (content instanceof TextContent) {
            return toQlikLlmGatewayContent((TextContent) content);
        } else {
            throw Exceptions.illegalArgument("Unknown content type: " + content);
        }
    }

    private static RequestContent toQlikLlmGatewayContent(TextContent content) {
        return RequestContent.builder().text(content.text()).build();
    }

    /**
     * Every specification becomes a Tool with the same strict flag, in input order. The LinkedList
     * copy keeps the result mutable so that, with caching on and at least one tool, a default
     * cache point can be appended as the last entry; an empty input stays an empty list without a
     * marker.
     */
    public static List<ToolObject> toTools(QlikLlmGatewayChatRequestParameters parameters,Collection<ToolSpecification> toolSpecifications, boolean strict) {
        List<ToolObject> tools = new LinkedList<>(toolSpecifications.stream()
                .map(toolSpecification -> toTool(toolSpecification, strict))
                .collect(Collectors.toList()));

        if (parameters.enableCache() == Boolean.TRUE) { 
            if (!tools.isEmpty()) {
               tools.add(Cache.from(CachePoint.from("default")));
            }
        }
        return tools;
    }

    private static Tool toTool(ToolSpecification toolSpecification, boolean strict) {
        // Name, description and the parameter schema go into a ToolSpec, which Tool wraps.
        var functionBuilder = ToolSpec.builder()
                .name(toolSpecification.name())
                .description(toolSpecification.description()).parameters(toQlikLlmGatewayParameters(toolSpecification.parameters(),strict));
        var toolSpec = functionBuilder.build();
        return Tool.from(toolSpec);
    }

    @Deprecated
    public static List<ToolSpec> toFunctions(
            Collection<ToolSpecification> toolSpecifications
    ) {
        // Deprecated route that yields bare ToolSpecs, always non-strict, with no Tool wrapper and
        // no cache point.
        return toolSpecifications.stream()
                .map(QlikLlmGatewayUtils::toToolSpec)
                .collect(Collectors.toList());
    }

    @Deprecated
    private static ToolSpec toToolSpec(ToolSpecification toolSpecification) {
        return ToolSpec.builder()
                .name(toolSpecification.name())
                .description(toolSpecification.description())
                .parameters(toQlikLlmGatewayParameters(toolSpecification.parameters(), false))
                .build();
    }

    private static Map<String, Object> toQlikLlmGatewayParameters(JsonObjectSchema parameters, boolean strict) {
        // A tool with no parameter schema still gets a valid one: an object type with empty
        // properties and an empty required list, built in a LinkedHashMap so the keys keep the
        // order type, properties, required.
        if (parameters != null) {
            return JsonSchemaElementUtils.toMap(parameters, strict);
        } else {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", "object");
            map.put("properties", new HashMap<>());
            map.put("required", new ArrayList<>());
            return map;
        }
    }

    public static AiMessage aiMessageFrom(ChatCompletionResponse response) {
        return aiMessageFrom(response, false);
    }

    public static AiMessage aiMessageFrom(ChatCompletionResponse response, boolean returnThinking) {
        // Only the first choice is read; any other choices in the reply are ignored.
        var assistantMessage = response.choices().get(0).message();
        var contentBuilder = new StringBuilder();
        List<ToolExecutionRequest> toolExecutionRequests = new LinkedList<>();
        List<ResponseContent> contents = assistantMessage.content();
        // Content blocks are walked in order. Non-blank text is joined with newlines and blank
        // text is skipped, so blocks A, a blank one and B give A and B on two lines. Every
        // tool_use block becomes a ToolExecutionRequest carrying its id, name and raw input
        // string.
        contents.forEach(responseContent -> {
            var text = responseContent.text();
            if (Utils.isNotNullOrBlank(text)) {
                if (contentBuilder.length() > 0) {
                    contentBuilder.append("\n");
                }
                contentBuilder.append(text);
            }
            var toolUse = responseContent.toolUse();
            if (toolUse != null) {
                toolExecutionRequests.add(
                        ToolExecutionRequest.builder()
                                .id(toolUse.toolUseId())
                                .name(toolUse.name())
                                .arguments(toolUse.inputStr())
                                .build());
            }
        });
        var reasoningContent = (String) null;

        // An empty joined text is stored as null, so a reply that holds only tool calls has no
        // text.
        var content = contentBuilder.toString();
        return AiMessage.builder()
                .text(Utils.isNullOrEmpty(content) ? null : content)
                .thinking(Utils.isNullOrEmpty(reasoningContent) ? null : reasoningContent)
                .toolExecutionRequests(toolExecutionRequests)
                .build();
    }

    private static ToolExecutionRequest toToolExecutionRequest(ToolCall toolCall) {
        FunctionCall functionCall = toolCall.function();
        return ToolExecutionRequest.builder()
                .id(toolCall.id())
                .name(functionCall.name())
                .arguments(functionCall.arguments())
                .build();
    }

    public static QlikLlmGatewayTokenUsage tokenUsageFrom(Usage qlikLlmGatewayUsage) {

        // Null usage gives null rather than an empty usage object.
        if (qlikLlmGatewayUsage == null) {
            return null;
        }

        var cacheReadInputTokens = qlikLlmGatewayUsage.cacheReadInputTokens();
        QlikLlmGatewayTokenUsage.InputTokensDetails inputTokensDetails = null;
        // Input token details exist only when the gateway reported cache-read tokens; otherwise
        // the field stays null, not zero. Prompt, completion and total counts pass through
        // unchanged.
        if (cacheReadInputTokens != null) {
            inputTokensDetails = QlikLlmGatewayTokenUsage.InputTokensDetails.builder()
                    .cachedTokens(cacheReadInputTokens)
                    .build();
        }

        return QlikLlmGatewayTokenUsage.builder()
                .inputTokenCount(qlikLlmGatewayUsage.promptTokens())
                .inputTokensDetails(inputTokensDetails)
                .outputTokenCount(qlikLlmGatewayUsage.completionTokens())
                .totalTokenCount(qlikLlmGatewayUsage.totalTokens())
                .build();
    }

    public static FinishReason finishReasonFrom(String qlikLlmGatewayFinishReason) {
        if (qlikLlmGatewayFinishReason == null) {
            return null;
        }
        // Both tool_calls and function_call map to TOOL_EXECUTION. A null or unrecognised reason
        // yields null rather than an exception, so callers must allow for a missing finish reason.
        switch (qlikLlmGatewayFinishReason) {
            case "stop":
                return FinishReason.STOP;
            case "length":
                return FinishReason.LENGTH;
            case "tool_calls":
            case "function_call":
                return FinishReason.TOOL_EXECUTION;
            case "content_filter":
                return FinishReason.CONTENT_FILTER;
            default:
                return null;
        }
    }

    static ResponseFormat toQlikLlmGatewayResponseFormat(dev.langchain4j.model.chat.request.ResponseFormat responseFormat, Boolean strict) {
        // No format, or plain text, yields null.
        if (responseFormat == null || responseFormat.type() == ResponseFormatType.TEXT) {
            return null;
        }
        JsonSchema jsonSchema = responseFormat.jsonSchema();
        // JSON mode without a schema asks only for a JSON object.
        if (jsonSchema == null) {
            return ResponseFormat.builder()
                    .type(org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseFormatType.JSON_OBJECT)
                    .build();
        }
        // A schema's root must be an object or raw schema; any other root type raises
        // IllegalArgumentException naming its class.
        if (!(jsonSchema.rootElement() instanceof JsonObjectSchema)
                && !(jsonSchema.rootElement() instanceof JsonRawSchema)) {
            throw new IllegalArgumentException("For OpenAI, the root element of the JSON Schema must be either a JsonObjectSchema " +
                    "or a JsonRawSchema, but it was: " + jsonSchema.rootElement().getClass());
        }

        // The strict flag is applied twice: on the schema wrapper and when the root element is
        // turned into a map.
        var qlikLlmGatewayJsonSchema = org.talend.studio.qlik.llmgateway.internal.chat.JsonSchema.builder()
                .name(jsonSchema.name())
                .strict(strict)
                .schema(JsonSchemaElementUtils.toMap(jsonSchema.rootElement(), strict))
                .build();
        return ResponseFormat.builder()
                .type(org.talend.studio.qlik.llmgateway.internal.chat.response.ResponseFormatType.JSON_SCHEMA)
                .jsonSchema(qlikLlmGatewayJsonSchema)
                .build();
    }

    public static Response<AiMessage> convertResponse(ChatResponse chatResponse) {

        // Repackages the chat response as a Response, keeping the message plus the token usage and
        // finish reason from its metadata.
        return Response.from(
                chatResponse.aiMessage(),
                chatResponse.metadata().tokenUsage(),
                chatResponse.metadata().finishReason());
    }

    public static void validate(ChatRequestParameters parameters) {
        // topK is the only parameter rejected here; every other parameter passes without a check.
        if (parameters.topK() != null) {
            throw new UnsupportedFeatureException("'topK' parameter is not supported by QlikLlmGateway");
        }
    }

    public static dev.langchain4j.model.chat.request.ResponseFormat fromQlikLlmGatewayResponseFormat(String responseFormat) {
        // Only the exact string json_object maps to JSON; null and every other value give null.
        if ("json_object".equals(responseFormat)) {
            return dev.langchain4j.model.chat.request.ResponseFormat.JSON;
        }
        return null; // text
    }

    public static ChatCompletionRequest.Builder toQlikLlmGatewayChatRequest(ChatRequest chatRequest, QlikLlmGatewayChatRequestParameters parameters, Boolean strictTools, Boolean strictJsonSchema) {
            // System entries and other messages get separate lists because the request builder
            // takes them in distinct fields.
            List<SystemMessageObject> qlikSystemMessages = new LinkedList<>();
            List<MessageObject> qlikMessages = new LinkedList<>();

            convertToQlikLlmGatewayMessages(
                    parameters,
                    chatRequest.messages(),
                    qlikSystemMessages,
                    qlikMessages
            );
        // Tools come from parameters.toolSpecifications() with strictTools, and with caching
        // enabled both the system list and the tool list may end in a cache point. The builder is
        // returned unbuilt, so callers can still set fields before build().
        return ChatCompletionRequest.builder()
                    .system(qlikSystemMessages)
                    .messages(qlikMessages)
                    .model(parameters.modelName())
                    .temperature(parameters.temperature())
                    .tools(toTools(parameters, parameters.toolSpecifications(), strictTools))
                    .runInvisibleTextScan(parameters.runInvisibleTextScan())
                    .runPiiScan(parameters.runPiiScan())
                    .runPromptInjectionScan(parameters.runPromptInjectionScan())
                    .runSecretsScan(parameters.runSecretsScan())
                    .scanSystemPrompt(parameters.scanSystemPrompt())
                    .multimodal(parameters.multimodal())
                    .streamReport(parameters.streamReport())
                    .streamResponseVersion(parameters.streamResponseVersion())
                    .customParameters(parameters.customParameters());
    }
}
