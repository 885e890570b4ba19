/*
 * Exposes one model-callable tool that hands a clarification request back to the user, plus a
 * helper that builds that tool's specification. The tool does no I/O itself. It only stores the
 * clarification in the session's shared tool data under Clarification.KEY_CLARIFICATIONS_NEEDED,
 * where other code can pick it up after the call returns.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved.builtin;

import dev.langchain4j.agent.tool.ToolSpecification;

import java.util.List;
import java.util.Map;

import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.tool.annotation.P;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;
import org.talend.studio.ai.assistant.extension.tool.reserved.ExtensionToolSpecifications;

public class HumanInLoopTools {

    public static final String TOOL_PREFIX = "HumanInLoopTools";

    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "HumanInLoopTools.askUserForClarification", value = {
            "Asks the user the questions you need answered before you can go on.\n",
            "Use it when the request is unclear or a choice belongs to the user. The answers come back in the user's next message.\n" })
    public Object askUserForClarification(@AssistantRuntime final IAssistantTaskSession session,
            @P("Clarification") final Clarification clarification) {
        // The session is injected through @AssistantRuntime rather than supplied by the model, so
        // only the Clarification argument comes from the tool call.
        session.shareDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED, clarification);
        return "sent to user";
    }

    public Map<ToolSpecification, Object> getClarificationToolSpecifications() {
        // Specifications are built from this object's @Tool methods, passing a function that
        // returns TOOL_PREFIX for any input.
        final List<ToolSpecification> humanInLoopTools = ExtensionToolSpecifications.toolSpecificationsFrom(t -> TOOL_PREFIX, this);
        // Selection is by name suffix, and get() throws NoSuchElementException if no generated
        // name ends with the method name.
        final ToolSpecification askUserForClarification = humanInLoopTools.stream()
                .filter(tool -> tool.name().endsWith("askUserForClarification")).findFirst().get();
        return Map.of(askUserForClarification, this);
    }
}
