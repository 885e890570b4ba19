package org.talend.studio.ai.assistant.it;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

/**
 * Helpers of the tool ITs: chat messages that make the stand-in gateway call a tool, and the page's answers to file
 * permission requests.
 */
final class ToolCalls {

    private ToolCalls() {
    }

    /** The page's answer to a file permission request: the request with this decision (null: no decision). */
    static Function<ChatFilePermission, ChatFilePermission> answer(String decision) {
        return request -> {
            request.setDecision(decision);
            return request;
        };
    }

    /** A JSON object of the keys and values given in turn. */
    static String json(Object... keysAndValues) throws Exception {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return ExtensionUtils.objMapper.writeValueAsString(map);
    }

    /**
     * Sends "call &lt;tool&gt; &lt;arguments&gt;" as the next chat message and returns the last text the chat showed
     * for it.
     */
    static String call(IAssistant assistant, RecordingUi ui, String tool, String arguments) throws Throwable {
        int from = ui.updates().size();
        AssistantITSupport.chat(assistant, ui, "call " + tool + " " + arguments);
        List<String> texts = ui.updates().subList(from, ui.updates().size()).stream().filter(t -> t != null && !t.isBlank())
                .toList();
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1);
    }
}
