/*
 * Declares one contract for messages that expose a timestamp as a long value.
 */
package org.talend.studio.ai.assistant.llm;

public interface IStudioMessage {
    public long getTimestamp();
}
