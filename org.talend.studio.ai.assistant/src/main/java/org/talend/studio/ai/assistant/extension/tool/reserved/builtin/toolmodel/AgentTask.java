/*
 * Describes one step of a supervisor plan: which agent to call, with what arguments, and whether
 * its request comes from the previous step's result. It is a plain mutable bean. The @Description
 * texts on its fields explain each field wherever this type appears in a tool argument, as it does
 * inside SupervisorPlan.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel;

import java.util.List;

import org.talend.studio.ai.assistant.extension.tool.annotation.Description;

public class AgentTask {

    @Description("The exact agent name in `Available Agents` section.\n")
    private String agentName;

    /**
     * As a primitive boolean, it is false unless something sets it.
     */
    @Description("This field indicates whether the current agent's `request` parameter should be taken from the previous task's result in the task list.\n")
    private boolean responseAsRequest;

    @Description("Arguments\n")
    private List<AgentTaskParameter> arguments;

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(final String agentName) {
        this.agentName = agentName;
    }

    public boolean isResponseAsRequest() {
        return responseAsRequest;
    }

    public void setResponseAsRequest(boolean responseAsRequest) {
        this.responseAsRequest = responseAsRequest;
    }

    public List<AgentTaskParameter> getArguments() {
        return arguments;
    }

    public void setArguments(List<AgentTaskParameter> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return "AgentTask [agentName=" + agentName + ", responseAsRequest=" + responseAsRequest + ", arguments=" + arguments + "]";
    }

}
