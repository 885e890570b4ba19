/*
 * Checks that built-in shared data survives a chat-history round trip: a value is wrapped in
 * SharedData, written to JSON and read back, and the restorer named in the read copy rebuilds it.
 * It covers a Clarification and a SupervisorPlan, an unknown restorer key, and registering the
 * same restorer twice.
 */
package org.talend.studio.ai.assistant.extension.model.reserved;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.IRestorableObject;
import org.talend.studio.ai.assistant.extension.register.IRestorer;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel.AgentTask;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel.SupervisorPlan;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.history.model.SharedData;

class DefaultRestorerTest {

    /**
     * Returns what the restorer makes of the JSON-read SharedData, so the loader must already hold
     * a restorer under the id stored with the value.
     */
    private static Object storeAndRestore(String key, IRestorableObject restorable, RestorerLoader loader) throws Throwable {
        // as a chat history keeps shared data: SharedData written to and read from JSON
        SharedData stored = new SharedData(key, restorable);
        SharedData read = ExtensionUtils.objMapper.readValue(ExtensionUtils.objMapper.writeValueAsString(stored), SharedData.class);
        IRestorer restorer = loader.getRestorer(read.getRestorerId());
        return restorer.restore(read.getRestorerKey(), read.getValue());
    }

    @Test
    void builtinSharedDataIsRestored() throws Throwable {
        RestorerLoader loader = new RestorerLoader();
        loader.loadRestorer(new DefaultRestorer());

        Clarification clarification = new Clarification();
        clarification.setOverallDescription("Which job?");
        // An empty question list must survive the round trip as well.
        clarification.setQuestions(List.of());
        Clarification restoredClarification = (Clarification) storeAndRestore(Clarification.KEY_CLARIFICATIONS_NEEDED,
                clarification, loader);
        assertEquals("Which job?", restoredClarification.getOverallDescription());

        AgentTask task = new AgentTask();
        task.setAgentName("agent_a");
        SupervisorPlan plan = new SupervisorPlan();
        plan.setAgentTasks(List.of(task));
        plan.setReturnControl(true);
        // A key other than the clarification key, here "plan", still restores the plan together
        // with its task and its flag.
        SupervisorPlan restoredPlan = (SupervisorPlan) storeAndRestore("plan", plan, loader);
        assertEquals("agent_a", restoredPlan.getAgentTasks().get(0).getAgentName());
        assertEquals(true, restoredPlan.isReturnControl());

        // A restorer key that this restorer does not know is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DefaultRestorer().restore("restorer.Unknown", "{}"));
        // The loader already holds a DefaultRestorer, so loading a second one with the same id
        // throws.
        assertThrows(RuntimeException.class, () -> loader.loadRestorer(new DefaultRestorer()));
    }
}
