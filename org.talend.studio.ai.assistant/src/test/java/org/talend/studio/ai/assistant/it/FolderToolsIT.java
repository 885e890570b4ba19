/*
 * Checks the folder tools in two ways. First they are called as tool calls through the chat, after
 * activating the skill that provides them. Then FolderAccessTool.grep is called directly, to check
 * its three output modes, paging and skipped files. In both cases the page grants each permission
 * request once. Glob results give paths relative to the searched root. Grep searches below the
 * root unless a flag limits it, and it asks for permission on the root folder rather than on each
 * file it reads.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.studio.ai.assistant.it.ToolCalls.json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FolderAccessTool;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FolderAccessTool.GrepContentPageResult;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FolderAccessTool.GrepCountsPageResult;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FolderAccessTool.GrepFilesPageResult;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FolderAccessTool.OutputMode;

/**
 * The folder tools (FolderAccessTool), reached through the skill skill_fileFolderManagement of the global supervisor's
 * planner and called by the stand-in gateway.
 */
class FolderToolsIT {

    @Test
    void skillToolsCreateFindReadAndDelete() throws Throwable {
        Path root = Files.createTempDirectory("it-folder");
        RecordingUi ui = new RecordingUi();
        ui.filePermissionAnswer = ToolCalls.answer("allow_once");
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        try {
            // The folder tools are reached through this skill, so it is activated before the first
            // FolderAccessTool call.
            String skill = ToolCalls.call(assistant, ui, "activate_skill", json("skill_name", "skill_fileFolderManagement"));
            assertTrue(skill.startsWith("Result of activate_skill: "), skill);

            Path dir = root.resolve("jobs");
            // The folder is created first, so the file can be created inside it on the next call.
            assertEquals("Result of FolderAccessTool__create: Folder is created.", ToolCalls.call(assistant, ui,
                    "FolderAccessTool__create", json("filePath", dir.toString(), "isDirectory", true, "purpose", "it")));
            Path file = dir.resolve("load.csv");
            assertEquals("Result of FolderAccessTool__create: File is created.", ToolCalls.call(assistant, ui,
                    "FolderAccessTool__create", json("filePath", file.toString(), "isDirectory", false, "purpose", "it")));
            // The file is filled outside the tools, so the search and read below see this content.
            Files.writeString(file, "id;name\n1;Ann\n");

            String glob = ToolCalls.call(assistant, ui, "FolderAccessTool__glob",
                    json("path", root.toString(), "pattern", "**/*.csv", "purpose", "it"));
            // One csv file under the root, given relative to it with forward slashes.
            assertTrue(glob.contains("\"totalCount\":1") && glob.contains("\"path\":\"jobs/load.csv\""), glob);
            String grep = ToolCalls.call(assistant, ui, "FolderAccessTool__grep",
                    json("path", root.toString(), "contentRegex", "ann", "purpose", "it"));
            // The lower-case regex ann matches "1;Ann", and its line number is 2, counted from 1.
            assertTrue(grep.contains("\"lines\":[\"1;Ann\"]") && grep.contains("\"matchLines\":[2]"), grep);
            String read = ToolCalls.call(assistant, ui, "FolderAccessTool__readFiles",
                    json("filePaths", List.of(file.toString()), "purpose", "it"));
            // The content read back ends without the file's final newline.
            assertTrue(read.contains("\"content\":\"id;name\\n1;Ann\""), read);

            // Deleting the folder also removes the file inside it.
            assertEquals("Result of FolderAccessTool__delete: [File or directory is deleted.]", ToolCalls.call(assistant, ui,
                    "FolderAccessTool__delete", json("filePath", dir.toString(), "purpose", "it")));
            assertFalse(Files.exists(dir));
        } finally {
            assistant.dispose();
        }
    }

    @Test
    void grepOutputModesAndPagesAskOnceForTheRoot() throws Throwable {
        Path root = Files.createTempDirectory("it-grep");
        // Layout: a/one.txt has two lines starting with x, two.txt has one, and bin.dat holds a
        // zero byte.
        Files.writeString(Files.createDirectories(root.resolve("a")).resolve("one.txt"), "x=1\ny=2\nx=3\n");
        Files.writeString(root.resolve("two.txt"), "x=4\n");
        Files.write(root.resolve("bin.dat"), new byte[] { 'x', 0, 1 });
        RecordingUi ui = new RecordingUi();
        ui.filePermissionAnswer = ToolCalls.answer("allow_once");
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        try {
            assistant.checkRuntimeConfiguration();
            AssistantTaskSession session = ((AssistantRuntimeConfiguration) assistant.getRuntimeConfig()).getAssistantTaskSession();
            FolderAccessTool tool = new FolderAccessTool();
            String path = root.toString();

            // Content mode with a page of 1: two text files match, with three matching lines in
            // all (x=1, x=3, x=4). One match is returned and more remain, and bin.dat is counted
            // as skipped rather than searched.
            GrepContentPageResult content = (GrepContentPageResult) tool.grep(session, path, "^x", null, null, null, null,
                    OutputMode.CONTENT, 0, 1, 0L, 1, "it", "it");
            assertEquals(List.of(2, 3, 1, true, 1), List.of(content.getTotalCount(), content.getTotalMatchCount(),
                    content.getReturnedCount(), content.isHasMore(), content.getSkipped().getCount())); // bin.dat skipped
            // Files mode limited to *.txt, skipping 1 of the 2 matching files with a page of 5,
            // returns the remaining file and reports no more.
            GrepFilesPageResult files = (GrepFilesPageResult) tool.grep(session, path, "^x", "**/*.txt", null, null, null,
                    OutputMode.FILES_WITH_MATCHES, null, null, 1L, 5, "it", "it");
            assertEquals(List.of(2, 1, false), List.of(files.getTotalCount(), files.getReturnedCount(), files.isHasMore()));
            // With this flag false, the count covers only files directly in the root: two.txt with
            // its one x line, while a/one.txt is left out.
            GrepCountsPageResult counts = (GrepCountsPageResult) tool.grep(session, path, "^x", null, null, false, null,
                    OutputMode.COUNT, null, null, null, null, "it", "it");
            assertEquals(List.of("two.txt", 1), List.of(counts.getItems().get(0).getPath(), counts.getItems().get(0).getCount()));
            assertEquals(1, counts.getTotalCount());

            // Requests are made on the root after symbolic links are resolved, so the comparison
            // uses the real path rather than the temporary path as created.
            String realRoot = root.toRealPath().toString();
            List<ChatFilePermission> asked = ui.calls("requestFilePermission").stream()
                    .map(c -> (ChatFilePermission) c.arg()).toList();
            // Three grep calls make three requests, each for the root folder; the files read
            // inside it add none.
            assertEquals(3, asked.size());
            assertTrue(asked.stream().allMatch(p -> p.isFolder() && p.getFilePath().equals(realRoot)));
        } finally {
            assistant.dispose();
        }
    }
}
