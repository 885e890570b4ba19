/*
 * Checks the tool specifications built from FileAccessTool and HumanInLoopTools. Each name joins
 * the class's simple name and the method name with two underscores and maps back to its method,
 * and the JSON parameter schema leaves out values the assistant supplies while marking optional
 * parameters as not required.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.HumanInLoopTools;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonEnumSchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

class ExtensionToolSpecificationsTest {

    @Test
    void builtinToolsAreNamedAfterPrefixAndMethodAndFoundBack() {
        FileAccessTool tool = new FileAccessTool();
        Map<ToolSpecification, Object> specs = tool.getFileAccessToolSpecifications();
        // Compared as a set, since the map gives no fixed order.
        assertEquals(Set.of("FileAccessTool__read", "FileAccessTool__search", "FileAccessTool__write"),
                specs.keySet().stream().map(ToolSpecification::name).collect(Collectors.toSet()));
        for (ToolSpecification spec : specs.keySet()) {
            // Cutting the method name out of the spec name and finding the method from the spec
            // must agree for every spec.
            assertEquals(StudioToolExecutor.getMethodName(spec.name()), ToolUtils.findMethod(tool, spec).getName());
        }
        assertEquals(List.of("HumanInLoopTools__askUserForClarification"), new HumanInLoopTools()
                .getClarificationToolSpecifications().keySet().stream().map(ToolSpecification::name).toList());
    }

    @Test
    void schemaHidesRuntimeParametersAndKeepsOptionalOnesOptional() {
        Map<String, ToolSpecification> specs = new FileAccessTool().getFileAccessToolSpecifications().keySet().stream()
                .collect(Collectors.toMap(ToolSpecification::name, s -> s));
        // search: 13 parameters, session and agent name come from the assistant, 8 are optional
        JsonObjectSchema search = specs.get("FileAccessTool__search").parameters();
        // Of 13 parameters, 2 are filled by the assistant, which leaves 11 properties.
        assertEquals(11, search.properties().size());
        // 11 properties minus the 8 optional ones leaves 3 required.
        assertEquals(3, search.required().size());
        // read mode: enum constants, described by the parameter and by the enum type
        JsonEnumSchema mode = (JsonEnumSchema) specs.get("FileAccessTool__read").parameters().properties().values().stream()
                .filter(JsonEnumSchema.class::isInstance).findFirst().orElseThrow();
        // Compared as a list, so the order of the constants counts too.
        assertEquals(List.of("BY_CHAR", "BY_LINE", "BY_BYTE"), mode.enumValues());
        // Expected text is the parameter description "Read mode", a newline, then the enum type's
        // description; the full text serves as the failure message.
        assertTrue(mode.description().startsWith("Read mode\nChunk reading mode."), mode.description());
    }
}
