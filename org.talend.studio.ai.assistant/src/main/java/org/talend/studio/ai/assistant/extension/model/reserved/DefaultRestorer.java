/*
 * Turns stored chat data back into objects by dispatching on the restoring id to the matching
 * static restore method; the two built-in keys are handled and any other id fails.
 */
package org.talend.studio.ai.assistant.extension.model.reserved;

import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.register.IRestorer;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.toolmodel.SupervisorPlan;

/**
 * Restores the built-in shared data of a stored chat: clarifications and supervisor plans.
 */
public class DefaultRestorer implements IRestorer {

    /**
     * Id under which this restorer is registered in a restorer loader.
     */
    public static final String ID = "restorer.builtin";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Object restore(final String objectTypeRestoringId, final Object objectToRestore) throws Throwable {
        if (Clarification.RESTORER_KEY.equals(objectTypeRestoringId)) {
            return Clarification.restore(objectToRestore);
        }
        if (SupervisorPlan.RESTORER_KEY.equals(objectTypeRestoringId)) {
            return SupervisorPlan.restore(objectToRestore);
        }
        // An unknown key throws instead of returning null, so a null result can only come from the
        // restore methods.
        throw new IllegalArgumentException("Unknown object type to restore: " + objectTypeRestoringId);
    }
}
