/*
 * One entry of a chat request's system list, holding the system prompt text.
 * ChatCompletionRequest.Builder.addSystemMessage creates it through from(prompt), and Jackson
 * reads it back through the nested builder.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * NON_NULL leaves out a null text, so SystemMessage.from(null) is written as an empty object.
 */
@JsonDeserialize(builder = SystemMessage.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class SystemMessage implements SystemMessageObject {

    @JsonProperty
    private final String text;

    public SystemMessage(Builder builder) {
        text = builder.text;
    }

    public Object text() {
        return text;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof SystemMessage && equalTo((SystemMessage) another);
    }

    private boolean equalTo(SystemMessage another) {
        return Objects.equals(text, another.text);
    }

    @Override
    public int hashCode() {
        // Computes h = 33 * 5381 + hash of text, so a null text gives 177573.
        int h = 5381;
        h += (h << 5) + Objects.hashCode(text);
        return h;
    }

    @Override
    public String toString() {
        return "SystemMessage{text=" + text + "}";
    }

    public static SystemMessage from(String prompt) {
        return builder().text(prompt).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {

        private String text;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public SystemMessage build() {
            return new SystemMessage(this);
        }

    }

}
