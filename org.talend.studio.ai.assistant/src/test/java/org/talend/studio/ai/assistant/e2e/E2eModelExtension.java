// Test double of another plug-in's assistant extension that changes a repository model, contributed by the test
// fragment (fragment.xml) for the end-to-end run.
package org.talend.studio.ai.assistant.e2e;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.ai.AiAgentDefinition;
import org.talend.studio.ai.assistant.extension.model.AbsModelConnection;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ModificationDetails;
import org.talend.studio.ai.assistant.extension.register.AbsAssistantExtension;
import org.talend.studio.ai.assistant.extension.tool.IToolDefinition;
import org.talend.studio.ai.assistant.extension.tool.ToolDefinition;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;

/**
 * An agent of the supervisor whose tool changes a job: the tool opens a model connection that reports the change, so
 * the assistant shows its modification review. What happens to the change (applied, diff shown, kept, undone) is
 * written to {@link #EVENTS}.
 */
public class E2eModelExtension extends AbsAssistantExtension {

    /**
     * The run's change-model plan names this agent by its id in agentName, so the supervisor hands
     * the plan's task to this agent.
     */
    static final String AGENT_ID = "agent_e2eModel"; //$NON-NLS-1$

    static final String AGENT_NAME = "E2E Model Agent"; //$NON-NLS-1$

    static final String TOOL_ID = "tool_e2eModel"; //$NON-NLS-1$

    /**
     * Shared by the connection and its details. The run looks for it as the data-id of the page's
     * compare link, and in the "diff " event that showDiffDetails records.
     */
    static final String CONNECTION_ID = "e2eJobId"; //$NON-NLS-1$

    /**
     * A copy-on-write list because the tool and the connection write to it on the assistant's
     * threads while the run's checks read it on the UI thread. The run clears it before a change
     * whose events it counts.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Override
    public List<IToolDefinition> getToolDefinitions() {
        // One tool definition holding a single ModelTools instance; the agent below reaches it
        // only through TOOL_ID.
        return List.of(ToolDefinition.builder().setId(TOOL_ID).setTools(List.of(new ModelTools())).build());
    }

    @Override
    public List<IAgentDefinition> getAgentDefinitions() {
        // Built-in skills and tools are left out, so changeModel is the only tool this agent has.
        // The parent id is the supervisor the run chats with, which lets that supervisor's plan
        // dispatch to this agent.
        return List.of(AiAgentDefinition.builder().setId(AGENT_ID).setName(AGENT_NAME).setDescription("Changes the E2E job.\n") //$NON-NLS-1$
                .setPromptSupplier(() -> "You change the E2E job with the changeModel tool.\n").setToolIds(List.of(TOOL_ID)) //$NON-NLS-1$
                .setParentSupervisorIds(List.of("supervisor_globalSupervisor")).setIncludeBuiltinSkills(false) //$NON-NLS-1$
                .setIncludeBuiltinTools(false).build());
    }

    /**
     * The agent's tool.
     */
    public static class ModelTools {

        @Tool(name = "changeModel", value = { "Changes the E2E job.\n" }) //$NON-NLS-1$ //$NON-NLS-2$
        public Object changeModel(@AssistantRuntime IAssistantTaskSession session) {
            // The flag is set before the connection is handed to the session, so isModified
            // reports true from the moment the session holds it.
            Connection connection = new Connection(session);
            connection.modified = true;
            session.addModelConnection(connection);
            // Marks that the tool ran; the run's checks look for the later events ("applied",
            // "kept", "undone", "diff ...") instead.
            EVENTS.add("changed"); //$NON-NLS-1$
            return "The E2E job is changed."; //$NON-NLS-1$
        }
    }

    /**
     * Holds a single piece of state, the modified flag. The tool sets it, keep and doRevert clear
     * it, and doApply leaves it as it is.
     */
    private static final class Connection extends AbsModelConnection {

        private boolean modified;

        Connection(IAssistantTaskSession session) {
            // The repository type and connection id match those given to Details; the run checks
            // the compare link for data-type=PROCESS and this id.
            super(session, ERepositoryObjectType.PROCESS, CONNECTION_ID, "changed job", "original job"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        public void reloadModel() {
        }

        @Override
        public ModificationDetails createModificationDetails() {
            return new Details();
        }

        @Override
        protected boolean isModified() {
            return modified;
        }

        @Override
        protected boolean doApply() {
            // Only records the event. The run's first review check waits for "applied" together
            // with the review in the page.
            EVENTS.add("applied"); //$NON-NLS-1$
            return true;
        }

        @Override
        public boolean keep() {
            EVENTS.add("kept"); //$NON-NLS-1$
            // Clearing the flag makes isModified false, so a kept change no longer counts as
            // pending.
            modified = false;
            return true;
        }

        @Override
        protected boolean doRevert() {
            EVENTS.add("undone"); //$NON-NLS-1$
            // Puts back the model from getRestoreModel and then clears the flag. The run expects
            // "undone" both from the Undo button and from a new chat started while a change is
            // pending.
            setModel(getRestoreModel());
            modified = false;
            return true;
        }

        @Override
        protected void doDispose() {
        }
    }

    /**
     * What the review in the page shows. Its label "E2E job" and getSummary together make the "E2E
     * job: 1 component changed" text that the run's review check matches.
     */
    private static final class Details extends ModificationDetails {

        Details() {
            super(ERepositoryObjectType.PROCESS, CONNECTION_ID, "E2E job"); //$NON-NLS-1$
        }

        @Override
        public void doOnApply() {
        }

        @Override
        public void doOnUndo() {
        }

        @Override
        public String getSummary() {
            return "1 component changed"; //$NON-NLS-1$
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public void showDiffDetails() {
            // The run's diff-link check waits for this entry, "diff " followed by the connection
            // id.
            EVENTS.add("diff " + getConnId()); //$NON-NLS-1$
        }

        @Override
        public void refreshDiffDetails() {
        }

        @Override
        protected void doDispose() {
        }
    }
}
