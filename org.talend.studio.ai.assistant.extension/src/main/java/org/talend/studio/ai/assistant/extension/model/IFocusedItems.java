/*
 * Exposes an input object and a collection of focused items.
 */
package org.talend.studio.ai.assistant.extension.model;

import java.util.Collection;

import org.talend.commons.ui.runtime.service.IAiAssistantService;

public interface IFocusedItems {
	Object getInput();
	Collection<IAiAssistantService.IFocusedItem> getItems();
}
