// Stand-in for the studio host: the studio's base class of questions asked to an assistant.
package org.talend.commons.ui.runtime.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.talend.commons.ui.runtime.service.IAiAssistantService.IAssistantQuestion;

/**
 * A question to the assistant of the given id; the subclass takes the answer or the error. It has no built-in answer,
 * no parameters and no injected data, and shows progress unless the subclass says otherwise.
 */
public abstract class AbsAssistantQuestion implements IAssistantQuestion {

    private final String assistantId;

    private final String label;

    private final String question;

    public AbsAssistantQuestion(String assistantId, String label, String question) {
        this.assistantId = assistantId;
        this.label = label;
        this.question = question;
    }

    @Override
    public String getAssistantId() {
        return assistantId;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getQuestion() {
        return question;
    }

    @Override
    public Supplier<Object> getBuiltinAnswer() {
        return null;
    }

    @Override
    public Map<String, Object> getParameters() {
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> getAdditionalInjectableDatas() {
        return new HashMap<>();
    }

    @Override
    public boolean showProgress() {
        return true;
    }
}
