/*
 * Assistant that can also take its question as a key-value context map.
 */
package org.talend.studio.ai.assistant.api.assistant;

import java.util.Map;

public interface IManualAssistant extends IAssistant {
    String handleQuestion(Map<String, Object> ctx) throws Throwable;
}
