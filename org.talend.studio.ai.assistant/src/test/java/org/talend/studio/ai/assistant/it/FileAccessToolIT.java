/*
 * Checks the file read, search and write tools in two ways. First they are called as tool calls
 * through the chat, where each call asks the page for permission and the result text goes back to
 * the model. Then FileAccessTool is called directly on a session whose whitelist holds the file,
 * to check offsets, paging and write modes. Line and character positions are counted from zero.
 * Each test writes a fresh temporary file holding "alpha\nbeta\ngamma\n".
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.studio.ai.assistant.it.ToolCalls.json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool.FileSearchResult;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool.FileTextResult;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool.ReadMode;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool.WriteMode;

/**
 * The file tools the global supervisor's planner offers (FileAccessTool), called by the stand-in gateway.
 */
class FileAccessToolIT {

    @Test
    void readSearchAndWriteReachTheModelAndTheChatUnlessRefused() throws Throwable {
        Path file = Files.writeString(Files.createTempDirectory("it-file").resolve("notes.txt"), "alpha\nbeta\ngamma\n");
        RecordingUi ui = new RecordingUi();
        // Grants each request once, so every later tool call asks again; the three calls below
        // make three requests.
        ui.filePermissionAnswer = ToolCalls.answer("allow_once");
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        try {
            // Line offset 1 with count 1 reads the second line, "beta".
            String read = ToolCalls.call(assistant, ui, "FileAccessTool__read",
                    json("filePath", file.toString(), "mode", "BY_LINE", "offset", 1, "count", 1, "purpose", "it"));
            assertTrue(read.startsWith("Result of FileAccessTool__read: ") && read.contains("\"content\":\"beta\""), read);

            String search = ToolCalls.call(assistant, ui, "FileAccessTool__search",
                    json("filePath", file.toString(), "query", "^g\\w+$", "purpose", "it"));
            // gamma is the third line, so its zero-based startLine is 2.
            assertTrue(search.contains("\"matchedText\":\"gamma\"") && search.contains("\"startLine\":2"), search);

            String write = ToolCalls.call(assistant, ui, "FileAccessTool__write", json("filePath", file.toString(), "mode",
                    "LINE_REPLACE", "startPos", 1, "endPos", 1, "content", "BETA", "purpose", "it"));
            assertTrue(write.contains("\"success\":true"), write);
            assertEquals("alpha\nBETA\ngamma\n", Files.readString(file));
            assertEquals(3, ui.calls("requestFilePermission").size());

            // An answer with no decision counts as a refusal; the file must stay as the previous
            // write left it.
            ui.filePermissionAnswer = ToolCalls.answer(null);
            String refused = ToolCalls.call(assistant, ui, "FileAccessTool__write", json("filePath", file.toString(), "mode",
                    "LINE_REPLACE", "startPos", 0, "endPos", 2, "content", "gone", "purpose", "it"));
            assertEquals("Result of FileAccessTool__write: [User refused your write request.]", refused);
            assertEquals("alpha\nBETA\ngamma\n", Files.readString(file));
        } finally {
            // Disposing in finally releases the assistant even when an assertion fails.
            assistant.dispose();
        }
    }

    @Test
    void readModesSearchPagesAndWriteModes() throws Throwable {
        Path dir = Files.createTempDirectory("it-file");
        Path file = Files.writeString(dir.resolve("data.txt"), "alpha\nbeta\ngamma\n");
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, new RecordingUi());
        try {
            // Prepares the runtime configuration before its task session is read.
            assistant.checkRuntimeConfiguration();
            AssistantTaskSession session = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig()).getAssistantTaskSession();
            // Whitelisting the file lets the direct tool calls below run without a permission
            // request to the page.
            session.addFileAccessWhiteList(file.toString(), false);
            FileAccessTool tool = new FileAccessTool();
            String path = file.toString();

            // "alpha\n" is six characters, so character offset 6 with count 4 gives "beta", with
            // more text after it.
            FileTextResult chars = (FileTextResult) tool.read(session, path, ReadMode.BY_CHAR, 6, 4, null, "it", "it");
            assertEquals(List.of("beta", 4, true), List.of(chars.getContent(), chars.getReadCount(), chars.isHasMore()));
            // Bytes 0 to 10 hold "alpha\nbeta\n", so byte offset 11 starts at "gamma\n". Count 100
            // asks past the end and gets the six bytes that are left, Base64-encoded, with hasMore
            // false.
            FileTextResult bytes = (FileTextResult) tool.read(session, path, ReadMode.BY_BYTE, 11, 100, null, "it", "it");
            assertEquals(List.of("gamma\n", 6, false), List.of(new String(Base64.getDecoder().decode(bytes.getContent()),
                    StandardCharsets.UTF_8), bytes.getReadCount(), bytes.isHasMore()));

            // With these flags the query "A" matches all five lower-case a's: two in alpha, one in
            // beta and two in gamma. A page of 2 returns the first two and reports more.
            FileSearchResult first = (FileSearchResult) tool.search(session, path, "A", false, false, false, 0, 0, 0L, 2, null,
                    "it", "it");
            assertEquals(List.of(5, 2, true), List.of(first.getTotalMatchCount(), first.getReturnedCount(), first.isHasMore()));
            // Skipping 4 matches with a page of 2 leaves only the fifth, the last a of gamma. Its
            // offset is 15, because gamma starts at 11 (alpha\n fills 0 to 5, beta\n fills 6 to
            // 10) and its second a is 4 further on.
            FileSearchResult last = (FileSearchResult) tool.search(session, path, "a", true, true, false, 0, 0, 4L, 2, null,
                    "it", "it");
            assertEquals(List.of(1, false, 15), List.of(last.getReturnedCount(), last.isHasMore(),
                    last.getMatches().get(0).getStartCharOffset()));

            tool.write(session, path, WriteMode.LINE_INSERT, 1, 0, "inserted", null, "it", "it");
            tool.write(session, path, WriteMode.RANGE_REPLACE, 0, 5, "ALPHA", null, "it", "it");
            assertEquals("ALPHA\ninserted\nbeta\ngamma\n", Files.readString(file));
            try (var files = Files.list(dir)) {
                assertEquals(List.of(file), files.toList()); // no temp file left by the atomic move
            }
        } finally {
            assistant.dispose();
        }
    }
}
