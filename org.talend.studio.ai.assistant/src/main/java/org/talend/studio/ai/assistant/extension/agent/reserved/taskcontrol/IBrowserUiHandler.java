/*
 * Renders what a task produces in the UI: response models while streaming and when finished, the
 * conversation title, modification details and clarification prompts. For file permission requests
 * it returns the user's answer to the caller.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol;

import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.Clarification;

public interface IBrowserUiHandler {

    void updateResponse(ResponseModel respModel);

    void finishResponse(ResponseModel respModel);

    void updateTitle(String title);

    void showModificationDetails(AssistantTaskSession modification);

    void askUserForClarification(Clarification clarification);

    ChatFilePermission requestFilePermission(ChatFilePermission permissionRequest);

}
