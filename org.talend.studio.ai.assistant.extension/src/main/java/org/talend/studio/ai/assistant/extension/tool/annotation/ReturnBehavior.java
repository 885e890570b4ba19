package org.talend.studio.ai.assistant.extension.tool.annotation;

/**
 * Tool return behavior.
 */
public enum ReturnBehavior {

    /**
     * Result of tool execution is sent back to the LLM.
     */
    TO_LLM,

    /**
     * Result of tool execution is returned immediately.
     */
    IMMEDIATE
}
