package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Tool kinds, with FUNCTION read and written as the JSON string "function".
 */
public enum ToolType {
    @JsonProperty("function")
    FUNCTION
}
