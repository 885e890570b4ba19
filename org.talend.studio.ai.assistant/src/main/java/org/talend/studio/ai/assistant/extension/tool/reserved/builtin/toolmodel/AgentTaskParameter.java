package org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel;

import org.talend.studio.ai.assistant.extension.tool.annotation.Description;

/**
 * One named argument of a planned agent call. The planner writes it to the agentic scope under
 * its name before the agent runs.
 */
public class AgentTaskParameter {

    @Description("The exact argument name as listed for the agent in `Available Agents` section.\n")
    private String paramName;

    @Description("The argument value.\n")
    private Object paramValue;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(final String paramName) {
        this.paramName = paramName;
    }

    public Object getParamValue() {
        return paramValue;
    }

    public void setParamValue(final Object paramValue) {
        this.paramValue = paramValue;
    }

    @Override
    public String toString() {
        return "AgentTaskParameter [paramName=" + paramName + ", paramValue=" + paramValue + "]";
    }
}
