// Stand-in for the studio host: the studio's properties of an assistant usage-tracking event (telemetry).
package org.talend.core.pendo.properties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of an assistant's tracking event; only the properties set are kept.
 */
public class PendoStudioAiProperties {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setSessionId(String sessionId) {
        values.put("sessionId", sessionId); //$NON-NLS-1$
    }

    public void setChatId(String chatId) {
        values.put("chatId", chatId); //$NON-NLS-1$
    }

    public void setAiEntryPoint(String aiEntryPoint) {
        values.put("aiEntryPoint", aiEntryPoint); //$NON-NLS-1$
    }

    public void setPromptLength(int promptLength) {
        values.put("promptLength", promptLength); //$NON-NLS-1$
    }

    public void setModelName(String modelName) {
        values.put("modelName", modelName); //$NON-NLS-1$
    }

    public void setReason(String reason) {
        values.put("reason", reason); //$NON-NLS-1$
    }

    public void setAgentName(String agentName) {
        values.put("agentName", agentName); //$NON-NLS-1$
    }

    public void setToolName(String toolName) {
        values.put("toolName", toolName); //$NON-NLS-1$
    }

    public void setTokenInput(int tokenInput) {
        values.put("tokenInput", tokenInput); //$NON-NLS-1$
    }

    public void setTokenOutput(int tokenOutput) {
        values.put("tokenOutput", tokenOutput); //$NON-NLS-1$
    }

    public void setResponseLatencyMs(long responseLatencyMs) {
        values.put("responseLatencyMs", responseLatencyMs); //$NON-NLS-1$
    }

    public void setUserAction(String userAction) {
        values.put("userAction", userAction); //$NON-NLS-1$
    }

    public void setFeedback(String feedback) {
        values.put("feedback", feedback); //$NON-NLS-1$
    }

    public void setComment(String comment) {
        values.put("comment", comment); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
