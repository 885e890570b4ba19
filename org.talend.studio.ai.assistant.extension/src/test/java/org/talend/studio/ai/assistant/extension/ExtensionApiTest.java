/*
 * Checks three things: a file permission keeps its fields through the Jackson mapping used for
 * chat memory, prompt placeholders are filled or appended, and the rules for agent ids and file
 * paths.
 */
package org.talend.studio.ai.assistant.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission.Decision;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

import com.fasterxml.jackson.core.type.TypeReference;

class ExtensionApiTest {

    @Test
    void filePermissionRequestsSurviveTheChatMemoryRoundTrip() throws Exception {
        ChatFilePermission asked = new ChatFilePermission("r1", "/tmp/a.txt", false, ChatFilePermission.Operation.write,
                "edit", "agent");
        asked.setDecision("allow_path");
        // The list is read back with a TypeReference because Jackson cannot see the erased element
        // type of List; without it the elements would come back as maps, not ChatFilePermission
        // objects.
        String json = ExtensionUtils.objMapper.writeValueAsString(List.of(asked));
        List<ChatFilePermission> restored = ExtensionUtils.objMapper.readValue(json,
                new TypeReference<List<ChatFilePermission>>() {
                });
        ChatFilePermission back = restored.get(0);
        assertEquals(Decision.allow_path, back.getDecision());
        assertEquals(ChatFilePermission.Operation.write, back.getOperation());
        // The timestamp is set once at construction, so it must come back through its setter
        // rather than be stamped anew on deserialization.
        assertEquals(asked.getTimestamp(), back.getTimestamp());
        // an answer that names no grant refuses
        back.setDecision("no");
        assertEquals(Decision.deny, back.getDecision());
    }

    @Test
    void promptPlaceholdersAreFilledOrAppended() {
        assertEquals("a X b", ExtensionUtils.fillContent("a {{k}} b", "{{k}}", "T", "X"));
        String appended = ExtensionUtils.fillContent("body", "{{k}}", "Tag", "X");
        assertTrue(appended.startsWith("body") && appended.contains("- **Tag**") && appended.contains("X"));
        // A blank value is expected to leave the content exactly as it was, with no tag appended.
        assertEquals("body", ExtensionUtils.fillContent("body", "{{k}}", "Tag", " "));
    }

    @Test
    void idsAndPathsFollowTheirRules() {
        assertTrue(ExtensionUtils.isValidId("agent_1"));
        assertFalse(ExtensionUtils.isValidId("1agent"));
        assertFalse(ExtensionUtils.isValidId("a".repeat(65)));
        assertEquals("/a/c", ExtensionUtils.formatFilePath(" /a/b/../c "));
        // A path whose parent steps climb above its start is expected back unchanged rather than
        // shortened.
        assertEquals("a/../../b", ExtensionUtils.formatFilePath("a/../../b"));
    }
}
