package org.talend.studio.qlik.llmgateway.internal.chat.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Kinds of structured output a request can ask for, written as "json_object" and "json_schema".
 */
public enum ResponseFormatType {
    @JsonProperty("json_object")
    JSON_OBJECT,
    @JsonProperty("json_schema")
    JSON_SCHEMA
}
