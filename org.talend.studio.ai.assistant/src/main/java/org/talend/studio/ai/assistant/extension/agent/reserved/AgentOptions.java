/*
 * Holds per-agent options: the chat memory provider, whether the agent was invoked manually, the
 * agent stack to reply to, and which tool name prefixes are forbidden. The forbidden prefixes
 * reported to callers are the explicitly added ones plus, when human-in-the-loop tools are
 * disabled, a fixed set of built-in prefixes.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved;

import java.util.HashSet;
import java.util.Set;

import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;

public class AgentOptions {

    /**
     * Holds only the prefixes added by callers. The built-in prefixes are never stored here, so
     * enabling human-in-the-loop tools again removes them from the result without any cleanup.
     */
    private final Set<String> forbiddenToolPrefixes = new HashSet<>();

    /**
     * When false, getForbiddenToolPrefixes also reports the three built-in prefixes.
     */
    private boolean enableHumanInLoopTools = true;

    private boolean isManuallyInvokedAgent = false;

    private String replyToAgentStack = null;

    private StudioChatMemoryProvider chatMemoryProvider = null;

    public AgentOptions(StudioChatMemoryProvider chatMemoryProvider) {
        super();
        this.chatMemoryProvider = chatMemoryProvider;
    }

    public StudioChatMemoryProvider getChatMemoryProvider() {
        return chatMemoryProvider;
    }

    public boolean isEnableHumanInLoopTools() {
        return enableHumanInLoopTools;
    }

    public void setEnableHumanInLoopTools(boolean enableHumanInLoopTools) {
        this.enableHumanInLoopTools = enableHumanInLoopTools;
    }

    public boolean isManuallyInvokedAgent() {
        return isManuallyInvokedAgent;
    }

    public void setManuallyInvokedAgent(boolean manuallyInvokedAgent) {
        isManuallyInvokedAgent = manuallyInvokedAgent;
    }

    public String getReplyToAgentStack() {
        return replyToAgentStack;
    }

    public void setReplyToAgentStack(String replyToAgentStack) {
        this.replyToAgentStack = replyToAgentStack;
    }

    /**
     * Returns a new set on each call, so changes made by the caller do not affect these options.
     * Example: one added prefix with human-in-the-loop tools disabled gives four entries, or three
     * if that prefix is also a built-in one.
     */
    public Set<String> getForbiddenToolPrefixes() {
        Set<String> allForbiddenToolPrefixes = new HashSet<>(forbiddenToolPrefixes);
        if (!enableHumanInLoopTools) { // built in tools
            allForbiddenToolPrefixes.addAll(getBuiltinToolPrefixes());
        }
        return allForbiddenToolPrefixes;
    }

    private Set<String> getBuiltinToolPrefixes() {
        return Set.of("HumanInLoopTools", "FileAccessTool", "FolderAccessTool");
    }

    public void addForbiddenToolPrefix(String forbiddenToolPrefix) {
        forbiddenToolPrefixes.add(forbiddenToolPrefix);
    }

    public void removeForbiddenToolPrefix(String forbiddenToolPrefix) {
        forbiddenToolPrefixes.remove(forbiddenToolPrefix);
    }

}
