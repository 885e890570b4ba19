/*
 * Contributes, as a plug-in extension would, one manual agent placed under the global supervisor
 * and one listener attached to that agent. When the supervisor runs the agent, Editor.edit wraps
 * the given label in a JobConnection, hands it to the task session and adds it to CONNECTIONS. The
 * listener appends one line to LISTENED for each creation and disposal of the agent. Both lists
 * are static, so a test reading them also sees entries from earlier runs in the same JVM. They are
 * copy-on-write, so appends from assistant threads do not conflict with reads from the test.
 */
package org.talend.studio.ai.assistant.it;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.listener.AgentListenerDefinition;
import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListener;
import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListenerDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentExecute;
import org.talend.studio.ai.assistant.extension.model.AbsModelConnection;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ModificationDetails;
import org.talend.studio.ai.assistant.extension.register.AbsAssistantExtension;
import org.talend.studio.ai.assistant.extension.tool.annotation.V;

/**
 * An extension as another plug-in would contribute it (fragment.xml): a manual agent under the global supervisor that
 * changes a model through a model connection of its own, and a listener of that agent.
 */
public class EditorITExtension extends AbsAssistantExtension {

    /**
     * Agent id used both by the agent definition and by the listener's list of target agents, so
     * the listener only hears about this agent.
     */
    public static final String EDITOR = "manual_it_editor";

    /** What the listener was told, as "created|disposed <agent id> <instance id>". */
    public static final List<String> LISTENED = new CopyOnWriteArrayList<>();

    /** The connections the editor made, in order. */
    public static final List<JobConnection> CONNECTIONS = new CopyOnWriteArrayList<>();

    @Override
    public List<IAgentDefinition> getAgentDefinitions() {
        // The Editor instance is the agent's implementation object: its method marked
        // @ManualAgentExecute is what runs when the supervisor hands work to EDITOR.
        return List.of(ManualAgentDefinition.builder().setId(EDITOR).setName("Editor")
                .setDescription("Renames a job.\n").setManualAgentObject(new Editor())
                .setParentSupervisorIds(List.of(AssistantITSupport.SUPERVISOR)).build());
    }

    @Override
    public List<IAgentListenerDefinition> getAgentListenerDefinitions() {
        // Registers the listener under its own id "listener_it", for an agent id list that holds
        // only EDITOR.
        return List.of(new AgentListenerDefinition("listener_it", List.of(EDITOR), List.of(new IAgentListener() {

            @Override
            public void onCreated(IAgentDefinition agentDefinition, String taskId) {
                // Records the agent id and the task id, for example "created manual_it_editor"
                // followed by the task id.
                LISTENED.add("created " + agentDefinition.getId() + " " + taskId);
            }

            @Override
            public void onDisposed(IAgentDefinition agentDefinition, String taskId) {
                LISTENED.add("disposed " + agentDefinition.getId() + " " + taskId);
            }
        })));
    }

    public static class Editor {

        @ManualAgentExecute
        public String edit(@AssistantRuntime IAssistantTaskSession session, @V("label") String label) {
            JobConnection connection = new JobConnection(session, label);
            // Adding the connection to the session puts it under the session's review, whose
            // apply, keep, undo and dispose calls end up in the connection's events list.
            session.addModelConnection(connection);
            CONNECTIONS.add(connection);
            return "Renamed " + label;
        }
    }

    /**
     * A test double of an extension's model connection: it records what the review does to it.
     */
    public static class JobConnection extends AbsModelConnection {

        /**
         * Holds "apply", "keep", "undo" and "dispose" in the order they happened; isModified reads
         * it.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        JobConnection(IAssistantTaskSession session, String label) {
            super(session, ERepositoryObjectType.PROCESS, label, label, label);
        }

        @Override
        public ModificationDetails createModificationDetails() {
            // Every action of these details does nothing and isActive is false, so the details
            // only carry the type, the id, the model text and a summary such as "renamed " plus
            // the id.
            return new ModificationDetails(getType(), getId(), (String) getModel()) {

                @Override
                public void doOnApply() {
                }

                @Override
                public void doOnUndo() {
                }

                @Override
                public String getSummary() {
                    return "renamed " + getId();
                }

                @Override
                public boolean isActive() {
                    return false;
                }

                @Override
                public void showDiffDetails() {
                }

                @Override
                public void refreshDiffDetails() {
                }

                @Override
                protected void doDispose() {
                }
            };
        }

        @Override
        public void reloadModel() {
        }

        @Override
        protected boolean isModified() {
            // Reports modified until an undo has been recorded; apply and keep do not clear the
            // flag, only doRevert does.
            return !events.contains("undo");
        }

        @Override
        protected boolean doApply() {
            events.add("apply");
            // Returning true reports the apply as done; every action of this connection succeeds
            // and only leaves a trace in events.
            return true;
        }

        @Override
        public boolean keep() {
            events.add("keep");
            return true;
        }

        @Override
        protected boolean doRevert() {
            events.add("undo");
            return true;
        }

        @Override
        protected void doDispose() {
            events.add("dispose");
        }
    }
}
