/*
 * Turns the token usage preference on, runs one chat with the title generator agent, and searches
 * the recorded UI calls for a usage text with nonzero input and cached counts. The preference is
 * reset in finally so later tests see the default.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AiAssistantPlugin;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences.CommonPrefConstants;

/**
 * With the token usage preference on, an agent's answer reports the tokens it used, the cached ones apart.
 */
class TokenUsageIT {

    @Test
    void usageWithCachedTokensIsReported() throws Throwable {
        IPreferenceStore store = AiAssistantPlugin.get().getPreferenceStore();
        store.setValue(CommonPrefConstants.TOKEN_USAGE, true);
        try {
            RecordingUi ui = AssistantITSupport.chat("agent_titleGenerator", "Count the tokens of this chat");

            // Keeps only the calls that carried a usage text.
            List<String> usages = ui.calls().stream().map(RecordingUi.Call::tokenUsage).filter(Objects::nonNull).toList();
            // Each count must start with a digit from 1 to 9 and may then contain digits and
            // commas, for example "Input: 1,234 (Cached: 512)"; (?s) lets .* cross line breaks.
            assertTrue(usages.stream().anyMatch(u -> u.matches("(?s).*Input: [1-9][\\d,]* \\(Cached: [1-9][\\d,]*\\).*")),
                    () -> "token usages: " + usages);
        } finally {
            store.setToDefault(CommonPrefConstants.TOKEN_USAGE);
        }
    }
}
