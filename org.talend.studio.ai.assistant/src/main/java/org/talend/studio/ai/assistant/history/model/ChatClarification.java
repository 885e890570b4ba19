/*
 * Records a clarification exchange: an overall description, an ordered list pairing each
 * Clarification.Question with its answer, and an answered flag. The flag is independent of the
 * answers; nothing here sets it from the list contents.
 */
package org.talend.studio.ai.assistant.history.model;

import java.util.LinkedList;
import java.util.List;

import org.talend.studio.ai.assistant.extension.model.Clarification;

public class ChatClarification 
{
    private String 								overallDescription;
    /**
     * Starts false under both constructors; only setAnswered changes it.
     */
    private boolean 							answered 						= false;
    /**
     * The one-argument constructor keeps this empty LinkedList; the two-argument constructor and
     * the setter replace it with the caller's list, which may be null.
     */
    private List<QuestionWithAnswer> 			questionWithAnswers 			= new LinkedList<>();
	
	public ChatClarification(String overallDescription)
	{
		this.overallDescription = overallDescription;
	}
	
	public ChatClarification(String overallDescription, List<QuestionWithAnswer> questionsWithAnswer)
	{
		this.overallDescription = overallDescription;
		this.questionWithAnswers = questionsWithAnswer;
	}
	
    public boolean isAnswered() {
		return answered;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public String getOverallDescription() {
		return overallDescription;
	}

	public void setOverallDescription(String overallDescription) {
		this.overallDescription = overallDescription;
	}

	public List<QuestionWithAnswer> getQuestionWithAnswers() {
		return questionWithAnswers;
	}

	public void setQuestionWithAnswers(List<QuestionWithAnswer> questionsWithAnswer) {
		this.questionWithAnswers = questionsWithAnswer;
	}



	/**
	 * The answer is held as Object with no check against the question, and null is accepted.
	 */
	public static class QuestionWithAnswer 
    {
        private Clarification.Question    question;
        private Object                    answer;

		public QuestionWithAnswer(Clarification.Question question, Object answer) {
			super();
			this.question = question;
			this.answer = answer;
		}

		public Object getAnswer() {
			return answer;
		}

		public void setAnswer(Object answer) {
			this.answer = answer;
		}

		public Clarification.Question getQuestion() {
			return question;
		}

		public void setQuestion(Clarification.Question question) {
			this.question = question;
		}
    }
}
