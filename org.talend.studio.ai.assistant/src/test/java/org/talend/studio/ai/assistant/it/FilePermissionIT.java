/*
 * Checks the order in which a file request is decided. A path in the session's whitelist is
 * allowed with no request to the page. Next come operations granted for the whole session, then
 * the "always allow" rules stored on disk, which also cover paths under a stored folder, and only
 * then the page's answer. Requests are made straight on an assistant's task session, and the page
 * is a RecordingUi whose answer function sets the decision or leaves it unset. Stored rules
 * persist in list.json across tests and assistants, while session grants stay with the session
 * that got them.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.studio.ai.assistant.it.ToolCalls.json;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission.Operation;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.permission.FilePermissionBean;
import org.talend.studio.ai.assistant.permission.FilePermissionController;
import org.talend.studio.ai.assistant.permission.FilePermissionController.FilePermissionStorage;

/**
 * File permissions of the assistant's file tools: the session's whitelist, the operations allowed for the session, the
 * "always allow" rules stored in the configuration area, else the page's answer.
 */
class FilePermissionIT {

    /** The stored rule of the path, read back from ai_assistant/filePermission/list.json. */
    private static FilePermissionBean storedRule(Path path) throws Exception {
        // The rules list lives under the platform configuration location. Beans are matched by
        // exact path string, so the path must be in the same form it was stored in.
        File list = new File(Platform.getConfigurationLocation().getURL().getPath(), "ai_assistant/filePermission/list.json");
        return ExtensionUtils.objMapper.readValue(list, FilePermissionStorage.class).getBeans().stream()
                .filter(b -> b.getPath().equals(path.toString())).findFirst().orElse(null);
    }

    private static AssistantTaskSession session(IAssistant assistant) {
        // Prepares the runtime configuration before its task session is read.
        assistant.checkRuntimeConfiguration();
        return ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig()).getAssistantTaskSession();
    }

    private static boolean request(AssistantTaskSession session, Operation operation, Path path, boolean folder) {
        // A random id gives each request its own identity.
        return session.requestFilePermission(
                new ChatFilePermission(UUID.randomUUID().toString(), path.toString(), folder, operation, "it", "it"));
    }

    private static ChatFilePermission lastAsked(RecordingUi ui) {
        List<RecordingUi.Call> calls = ui.calls("requestFilePermission");
        // The argument of the most recent requestFilePermission call; its decision shows how that
        // request was settled.
        return (ChatFilePermission) calls.get(calls.size() - 1).arg();
    }

    @Test
    void pathAllowedAlwaysIsStoredAndNotAskedAgain() throws Throwable {
        Path file = Files.writeString(Files.createTempDirectory("it-perm").resolve("a.txt"), "kept");
        RecordingUi ui = new RecordingUi();
        ui.filePermissionAnswer = ToolCalls.answer("allow_path");
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        String arguments = json("filePath", file.toString(), "mode", "BY_CHAR", "offset", 0, "count", 4, "purpose", "it");
        try {
            // The page answers allow_path, which allows this read and also stores a read rule for
            // the file.
            assertTrue(ToolCalls.call(assistant, ui, "FileAccessTool__read", arguments).contains("\"content\":\"kept\""));
            assertTrue(storedRule(file).isAllowRead());

            ui.filePermissionAnswer = request -> request; // no decision: a refusal, if the page were asked
            // The second read succeeds although the answer now leaves the decision empty: the
            // stored rule decides it, and the last recorded request carries allow_path.
            assertTrue(ToolCalls.call(assistant, ui, "FileAccessTool__read", arguments).contains("\"content\":\"kept\""));
            assertEquals(ChatFilePermission.Decision.allow_path, lastAsked(ui).getDecision());
        } finally {
            assistant.dispose();
        }
    }

    @Test
    void whitelistThenSessionOperationsThenStoredRulesThenThePage() throws Throwable {
        Path dir = Files.createTempDirectory("it-perm");
        RecordingUi ui = new RecordingUi();
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        IAssistant other = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, new RecordingUi());
        try {
            AssistantTaskSession session = session(assistant);

            ui.filePermissionAnswer = ToolCalls.answer("allow_session");
            // allow_session grants read for any path in this session, so b.txt needs no decision
            // from the page.
            assertTrue(request(session, Operation.read, dir.resolve("a.txt"), false));
            ui.filePermissionAnswer = request -> request; // no decision: a refusal, if the page were asked
            assertTrue(request(session, Operation.read, dir.resolve("b.txt"), false));
            // The recorded request for b.txt already carries allow_session, although the answer
            // left its decision unset.
            assertEquals(ChatFilePermission.Decision.allow_session, lastAsked(ui).getDecision());

            // A stored write rule on the folder covers c.txt, which sits in a sub-folder below it.
            FilePermissionController.get().alwaysAllowPath(Operation.write, dir.toString(), true);
            assertTrue(request(session, Operation.write, dir.resolve("sub/c.txt"), false)); // the rule of a parent
            assertEquals(ChatFilePermission.Decision.allow_path, lastAsked(ui).getDecision());

            session.addFileAccessWhiteList(dir.resolve("d.txt").toString(), false);
            // The whitelist is checked first. The call count staying at 3 (a.txt, b.txt, c.txt)
            // shows that d.txt made no request at all.
            assertTrue(request(session, Operation.write, dir.resolve("d.txt"), false));
            assertEquals(3, ui.calls("requestFilePermission").size()); // the whitelist asks nobody

            // Nothing grants delete yet and the answer leaves the decision empty, so the request
            // is refused.
            assertFalse(request(session, Operation.delete, dir.resolve("e.txt"), false));

            ui.filePermissionAnswer = ToolCalls.answer("allow_path");
            // Answering allow_path for the folder adds delete to the folder's existing stored rule
            // rather than replacing it, so write stays allowed and read was never granted.
            assertTrue(request(session, Operation.delete, dir, true)); // added to the stored rule of the folder
            FilePermissionBean rule = storedRule(dir);
            assertEquals(List.of(true, true, false), List.of(rule.isAllowWrite(), rule.isAllowDelete(), rule.isAllowRead()));
            // The other assistant's session has no read grant and no stored rule covers read, so
            // b.txt is refused there. The stored delete rule on the folder, by contrast, allows
            // e.txt in any session.
            assertFalse(request(session(other), Operation.read, dir.resolve("b.txt"), false)); // allow_session stays in its session
            assertTrue(request(session(other), Operation.delete, dir.resolve("e.txt"), false));
        } finally {
            assistant.dispose();
            other.dispose();
        }
    }

    @Test
    void aSubAgentsCopyOfTheConfigurationLeavesTheSessionsGrantsWhenDisposed() throws Throwable {
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, new RecordingUi());
        try {
            session(assistant);
            AssistantRuntimeConfiguration config = (AssistantRuntimeConfiguration) assistant.getRuntimeConfig();
            // Grants added to the original configuration before it is cloned.
            config.getAllowedFileOperations().add(Operation.read);
            config.getRecommendedAgents().add("agent_debug");

            // Disposing the clone must not clear the collections of the configuration it was
            // copied from.
            config.clone(false).dispose();

            assertEquals(Set.of(Operation.read), config.getAllowedFileOperations());
            assertEquals(List.of("agent_debug"), config.getRecommendedAgents());
        } finally {
            assistant.dispose();
        }
    }

    @Test
    void aStoredListThatCannotBeReadIsNotOverwrittenAtStart() throws Throwable {
        // Getting the controller first makes sure list.json exists, so its bytes can be saved.
        FilePermissionController.get(); // the stored list, with at least the workspace default
        Path list = Path.of(Platform.getConfigurationLocation().getURL().getPath(), "ai_assistant/filePermission/list.json");
        byte[] stored = Files.readAllBytes(list);
        Files.writeString(list, "{broken");
        try {
            // Reflection reaches the declared constructor to run a fresh controller's start-up
            // against the broken file.
            Constructor<FilePermissionController> constructor = FilePermissionController.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();

            // The unreadable content is left as it was, not replaced by a new list.
            assertEquals("{broken", Files.readString(list));
        } finally {
            // The original bytes are put back so that later tests read a valid list.
            Files.write(list, stored);
        }
    }
}
