/*
 * Checks the chat history kept for the global supervisor. In one test a chat is stored, found by
 * title, restored into a new assistant and continued, then renamed and deleted. In the other,
 * history pages are listed newest first, using a limit, a cursor and a keyword. HistoryManager is
 * a singleton whose stored records persist across tests, so titles carry an "IT-" prefix and
 * records are found by title, not by position. The history comes back as nested maps of days that
 * hold lists of records, which page and idOf flatten.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.history.HistoryManager;
import org.talend.studio.ai.assistant.history.model.AssistantStorage;
import org.talend.studio.ai.assistant.llm.StudioAiMessage;
import org.talend.studio.ai.assistant.llm.StudioUserMessage;

import dev.langchain4j.data.message.ChatMessage;

/**
 * The chat history of the current project (HistoryManager): store, list, restore into an assistant, rename, delete.
 */
class HistoryIT {

    private static final String AGENT = AssistantITSupport.SUPERVISOR;

    private static final HistoryManager HISTORY = HistoryManager.getInst();

    private static AssistantRuntimeConfiguration config(IAssistant assistant) {
        return (AssistantRuntimeConfiguration) assistant.getRuntimeConfig();
    }

    private static AssistantTaskSession session(IAssistant assistant) {
        assistant.checkRuntimeConfiguration();
        return config(assistant).getAssistantTaskSession();
    }

    /** The titles of a page, newest first, with hasMore and nextCursor. */
    @SuppressWarnings("unchecked")
    private static List<Object> page(int limit, Long cursor, String keyword) throws Exception {
        // Records are grouped by day under "history", and each day holds its own "history" list;
        // flattening keeps their order. nextCursor goes through String.valueOf, so a missing
        // cursor compares as "null".
        Map<String, Object> page = HISTORY.getHistoryPage(AGENT, limit, cursor, keyword);
        List<Object> titles = ((Map<String, Map<String, List<Map<String, Object>>>>) page.get("history")).values().stream()
                .flatMap(day -> day.get("history").stream()).map(r -> r.get("title")).collect(Collectors.toList());
        return List.of(titles, page.get("hasMore"), String.valueOf(page.get("nextCursor")));
    }

    @SuppressWarnings("unchecked")
    private static String idOf(String title) throws Exception {
        // Scans every day of the full history for the first record with this exact title, and
        // returns null when none has it.
        return HISTORY.getHistory(AGENT).values().stream()
                .flatMap(day -> ((List<Map<String, Object>>) ((Map<String, Object>) day).get("history")).stream())
                .filter(r -> title.equals(r.get("title"))).map(r -> String.valueOf(r.get("id"))).findFirst().orElse(null);
    }

    @Test
    void chatIsStoredListedRestoredAndGoesOnThenRenamedAndDeleted() throws Throwable {
        RecordingUi ui = new RecordingUi();
        IAssistant assistant = AssistantITSupport.createAssistant(AGENT, ui);
        // A clarification still waiting for an answer, stored with the chat so the test can check
        // that the restore rebuilds it.
        Clarification pending = Clarification.restore("{\"overallDescription\":\"Pet\",\"questions\":[{\"text\":\"Which pet?\"}]}");
        try {
            AssistantITSupport.chat(assistant, ui, "Remember the word zebra");
            // The title is set after the chat and before the store, so the stored record carries
            // it.
            assistant.getRuntimeConfig().setTitle("IT-history zebra");
            session(assistant).shareDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED, pending);
            // Stored before dispose, while the assistant still holds its memory and shared data.
            HISTORY.store(assistant);
        } finally {
            assistant.dispose();
        }
        String id = idOf("IT-history zebra");

        // The stored record is read back and then loaded into a different assistant from the one
        // that wrote it.
        AssistantStorage storage = HISTORY.restore(AGENT, id);
        RecordingUi restoredUi = new RecordingUi();
        IAssistant restored = AssistantITSupport.createAssistant(AGENT, restoredUi);
        try {
            long restoring = System.currentTimeMillis();
            restored.restore(storage);
            // The restored messages sit in the supervisor's child memory under the agent id, a
            // slash and the storage id.
            List<ChatMessage> memory = config(restored).getChatMemoryProvider().getChildProvider(AGENT)
                    .getWithoutCreate(AGENT + "/" + storage.getId()).messages();
            // the studio messages come back with the time they were written, not the time of the restore
            assertTrue(memory.stream().anyMatch(m -> m instanceof StudioUserMessage user && user.getTimestamp() < restoring
                    && user.singleText().contains("Remember the word zebra")), () -> "memory: " + memory);
            assertTrue(memory.stream().anyMatch(m -> m instanceof StudioAiMessage ai && ai.getTimestamp() < restoring),
                    () -> "memory: " + memory);
            // The shared clarification comes back as a Clarification object with its questions.
            Object rebuilt = session(restored).getSharedDataInTools(Clarification.KEY_CLARIFICATIONS_NEEDED);
            assertEquals("Which pet?", ((Clarification) rebuilt).getQuestions().get(0).getText());

            // The restored chat must still take a new question without errors.
            AssistantITSupport.chat(restored, restoredUi, "And now a word about llamas");
            assertEquals(List.of(), restoredUi.errors());
            assertTrue(restoredUi.updates().stream().anyMatch(t -> t.contains("llamas")));
        } finally {
            restored.dispose();
        }

        // Renaming keeps the id: the same id is found under the new title and restores with it.
        assertTrue(HISTORY.renameHistory(AGENT, id, "IT-history zebra renamed"));
        assertEquals("IT-history zebra renamed", HISTORY.restore(AGENT, id).getTitle());
        assertEquals(id, idOf("IT-history zebra renamed"));
        assertTrue(HISTORY.deleteHistory(AGENT, id));
        assertEquals(null, idOf("IT-history zebra renamed"));
        // After deletion the id is unknown, and restoring it throws.
        assertThrows(IllegalArgumentException.class, () -> HISTORY.restore(AGENT, id));
    }

    @Test
    void pagesAreNewestFirstWithLimitCursorAndKeyword() throws Exception {
        for (String name : List.of("one", "two", "three")) {
            // Three records are stored directly, without an assistant, one after another.
            AssistantStorage storage = new AssistantStorage("it-page-" + name, AGENT);
            storage.setTitle("IT-page " + name);
            HISTORY.store(storage, storage.getId(), AGENT);
            Thread.sleep(5); // the index keeps the time of the store, in ms
        }
        String two = idOf("IT-page two");

        // The keyword ignores case: "it-PAGE" finds the three IT-page titles. A limit of 2 returns
        // the two newest with hasMore true, and the next cursor is the id of the last one
        // returned.
        assertEquals(List.of(List.of("IT-page three", "IT-page two"), true, two), page(2, null, "it-PAGE"));
        // That id, parsed as a Long and passed as the cursor, continues after it: only "IT-page
        // one" is left, and the cursor becomes its id.
        assertEquals(List.of(List.of("IT-page one"), false, idOf("IT-page one")), page(2, Long.valueOf(two), "it-page"));
        // The keyword's surrounding spaces are ignored and case does not matter; with a limit of 0
        // the single match still comes back.
        assertEquals(List.of(List.of("IT-page two"), false, two), page(0, null, " Page TWO "));
        // No match gives an empty page with no more records and no cursor.
        assertEquals(List.of(List.of(), false, "null"), page(5, null, "no such title"));
    }
}
