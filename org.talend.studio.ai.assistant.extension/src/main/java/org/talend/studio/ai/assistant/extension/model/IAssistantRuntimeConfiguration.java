/*
 * Gives access to the task session, the currently focused items and a settable title.
 */
package org.talend.studio.ai.assistant.extension.model;

public interface IAssistantRuntimeConfiguration {

	IAssistantTaskSession getAssistantTaskSession();

	void updateFocusedItems(final IFocusedItems focusedItems);

	IFocusedItems getFocusedItems();

	String getTitle();
	
	void setTitle(final String title);
	
}
