/*
 * Speaker roles of a chat message, written to JSON as the lowercase strings user and assistant.
 */
package org.talend.studio.qlik.llmgateway.internal.chat;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Role {
    @JsonProperty("user")
    USER,
    @JsonProperty("assistant")
    ASSISTANT;
}
