/*
 * Gives the supervising model one tool for setting its plan. The SupervisorPlan it passes is
 * stored in the session's shared tool data under KEY_PLAN, and a fixed acknowledgement is
 * returned.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved.builtin;

import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.tool.annotation.P;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel.SupervisorPlan;

public class SupervisorPlannerTools {

    public static final String TOOL_PREFIX = "SupervisorPlannerTools";

    /**
     * The key is qualified with the class name, so it stays distinct from keys built the same way
     * from other classes.
     */
    public static final String KEY_PLAN = SupervisorPlannerTools.class.getName() + "/plan";

    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "SupervisorPlannerTools.makePlan", value = {
            "Sets the plan: the agents to call, in order, with their arguments, to complete the user's request.\n",
            "Each call of this tool replaces the plan.\n" })
    public Object makePlan(@AssistantRuntime final IAssistantTaskSession session, @P("The plan") final SupervisorPlan plan)
            throws Throwable {
        session.shareDataInTools(KEY_PLAN, plan);
        return "Plan is applied.";
    }
}
