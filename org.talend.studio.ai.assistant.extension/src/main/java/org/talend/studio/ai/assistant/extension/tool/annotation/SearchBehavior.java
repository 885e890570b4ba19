package org.talend.studio.ai.assistant.extension.tool.annotation;

/**
 * Controls whether the LLM sees a tool only through search results or always.
 */
public enum SearchBehavior {

    /**
     * The tool is only exposed to the LLM when it is returned by a search.
     */
    SEARCHABLE,

    /**
     * The tool is always exposed to the LLM
     */
    ALWAYS_VISIBLE,

}
