// Stand-in for the studio host: the studio's question asked through the chat view.
package org.talend.commons.ui.runtime.ai;

/**
 * A question that the host asks the assistant in its chat view.
 */
public class ChatbotAssistantQuestion {

    private final String assistantId;

    private final String label;

    private final String question;

    private final boolean startNewChat;

    /**
     * @param assistantId the assistant that answers
     * @param label the text shown to the user in place of the question
     * @param question the question sent to the assistant
     * @param startNewChat whether the question starts a new chat
     */
    public ChatbotAssistantQuestion(String assistantId, String label, String question, boolean startNewChat) {
        this.assistantId = assistantId;
        this.label = label;
        this.question = question;
        this.startNewChat = startNewChat;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public String getLabel() {
        return label;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isStartNewChat() {
        return startNewChat;
    }
}
