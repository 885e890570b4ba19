/*
 * Implements the shell handler with an empty deattach, so detaching does nothing.
 */
package org.talend.studio.ai.assistant.service;

import org.talend.commons.ui.runtime.service.IAiAssistantService;

public class DefaultAssistantShellHandler implements IAiAssistantService.IAssistantShellHandler {

    @Override
    public void deattach() {
    }

}
