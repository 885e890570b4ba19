/*
 * Offers the debug agent when the focused items' input contains the text "/debug", and offers no
 * agent otherwise, including when nothing is focused.
 */
package org.talend.studio.ai.assistant.extension.reserved.activation;

import java.util.List;

import org.talend.studio.ai.assistant.extension.activation.AbsActivationDetector;
import org.talend.studio.ai.assistant.extension.model.IFocusedItems;

public class DebugAgentActivator extends AbsActivationDetector {

    @Override
    protected List<String> detectAgents(IFocusedItems focusedItems) {
        if (focusedItems == null) {
            return List.of();
        }
        // String.valueOf turns a null input into "null", and the match ignores case anywhere in
        // the text, so "please /DEBUG this" selects the agent.
        if (String.valueOf(focusedItems.getInput()).toLowerCase().contains("/debug")) {
            return List.of("agent_debug");
        }
        return List.of();
    }

}
