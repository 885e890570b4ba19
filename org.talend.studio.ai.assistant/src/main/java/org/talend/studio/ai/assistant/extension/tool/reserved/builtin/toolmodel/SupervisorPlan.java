/*
 * Holds the plan the supervising model sets: an ordered list of agent tasks and a flag asking for
 * control to return once they finish. It implements IRestorableObject, so store() keeps the plan
 * as a JSON string and restore() rebuilds it, both using the shared ExtensionUtils.objMapper.
 * getRestorerId and getRestorerKey supply the identifiers a restorer uses to match this type.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.talend.studio.ai.assistant.extension.model.IRestorableObject;
import org.talend.studio.ai.assistant.extension.tool.annotation.Description;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

/**
 * Unknown JSON properties are skipped, so stored text that has extra fields still restores.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupervisorPlan implements IRestorableObject {

    public static final String RESTORER_KEY = "restorer.SupervisorPlan";

    @Description("The list of planned agent calls needed to complete the user's request.\n")
    private List<AgentTask> agentTasks;

    @Description("This field indicates whether control should be returned after all planned tasks are completed so that the final result can be reported back.\n"
            + "Unless the task explicitly requires this, use `false`.\n")
    private boolean returnControl;

    public List<AgentTask> getAgentTasks() {
        return agentTasks;
    }

    public void setAgentTasks(final List<AgentTask> agentTasks) {
        this.agentTasks = agentTasks;
    }

    public boolean isReturnControl() {
        return returnControl;
    }

    public void setReturnControl(boolean returnControl) {
        this.returnControl = returnControl;
    }

    public static SupervisorPlan restore(final Object storedData) throws Throwable {
        // storedData must not be null, because toString() is called on it. The String produced by
        // store() passes through unchanged.
        return ExtensionUtils.objMapper.readValue(storedData.toString(), SupervisorPlan.class);
    }

    @Override
    public String getRestorerId() {
        return "restorer.builtin";
    }

    @Override
    public String getRestorerKey() {
        return RESTORER_KEY;
    }

    @Override
    public Object store() throws Throwable {
        return ExtensionUtils.objMapper.writeValueAsString(this);
    }
}
