/*
 * Holds questions put to the user and turns them into a tagged text block. It is also restorable:
 * store writes it as JSON with the shared ExtensionUtils mapper, and the static restore reads that
 * JSON back. getRestorerId and getRestorerKey name the restorer for that pair. Unknown JSON
 * properties are ignored when reading, both for this class and for each Question.
 */
package org.talend.studio.ai.assistant.extension.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.talend.studio.ai.assistant.extension.tool.annotation.Description;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Clarification implements IRestorableObject {
	public static final String RESTORER_KEY = "restorer.Clarification";

	/**
	 * Both keys are prefixed with the fully qualified class name, keeping them distinct from keys
	 * built the same way for other classes.
	 */
	public static final String KEY_CLARIFICATIONS_NEEDED = Clarification.class.getName() + "/ClarificationNeeded";
	public static final String KEY_CLARIFICATIONS_GLOBAL_DESCRIPTION = Clarification.class.getName() + "/GlobalDescription";

	@Description("Overall description about your questions\n")
	private String overallDescription;

	@Description("Questions for clarification\n")
	private List<Question> questions;

	public String getOverallDescription() {
		return overallDescription;
	}
	public void setOverallDescription(String overallDescription) {
		this.overallDescription = overallDescription;
	}

	public List<Question> getQuestions() {
		return questions;
	}
	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	/**
	 * Each question's block is appended in list order inside Questions. questions must be non-null
	 * or the loop throws NullPointerException, while an empty list gives an empty Questions
	 * element.
	 */
	public String toClarificationString() {

		StringBuilder questionsBuilder = new StringBuilder();
		for (Question question : this.questions) {
			questionsBuilder.append(question.toQuestionString());
		}
		return """
				<_Clarification_>
				<Description>%s</Description>
				<Questions>%s</Questions>
				</_Clarification_>
				""".formatted(this.overallDescription, questionsBuilder.toString());
	}

	/**
	 * Accepts any object whose toString is the JSON produced by store.
	 */
	public static Clarification restore(final Object storedData) throws Throwable {
		return ExtensionUtils.objMapper.readValue(storedData.toString(), Clarification.class);
	}

	@Override
	public String getRestorerId() {
		return "restorer.builtin";
	}
	@Override
	public String getRestorerKey() {
		return RESTORER_KEY;
	}
	@Override
	public Object store() throws Throwable {
		return ExtensionUtils.objMapper.writeValueAsString(this);
	}
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Question {
		@Description(
				"The prompt sent directly to the user. Should be concise, polite, and professional.\n")
		private String text;
		@JsonProperty(required = false)
		@Description("If a question has a specific set of expected answers, provide predefined options (e.g., ['PDF', 'Word', 'Markdown']) to minimize the user's cognitive load and streamline the interaction.\n")
		private List<String> options;
		@Description("Whether the user can select multiple options. Effective only when options are provided.\n")
		private Boolean multiSelect;
		@Description("Indicates if the information is a requirement to complete the task (blocking) or just to optimize the result (optional).\n")
		private Boolean optional;
		public Boolean getOptional() {
			return optional;
		}
		public void setOptional(Boolean optional) {
			this.optional = optional;
		}
		public List<String> getOptions() {
			return options;
		}
		public void setOptions(List<String> options) {
			this.options = options;
		}
		public Boolean getMultiSelect() {
			return multiSelect;
		}
		public void setMultiSelect(Boolean multiSelect) {
			this.multiSelect = multiSelect;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}

		/**
		 * Options become one option line each, so ['PDF', 'Word'] yields two lines, and null or
		 * empty options leave the options tag empty. A null multiSelect or optional prints as the
		 * text null through String.valueOf.
		 */
		public String toQuestionString() {
			final String questionStr = """
					<question>
					<text>%s</text>
					<options>%s</options>
					<isMultiSelect>%s</isMultiSelect>
					<isOptional>%s</isOptional>
					</question>
					""";
			final String optionStr = """
					<option>%s</option>
					""";
			StringBuilder optionsStr = new StringBuilder();
			if (this.options != null && !this.options.isEmpty()) {
				this.options.forEach(option -> optionsStr.append(optionStr.formatted(option)));
			}
			return questionStr.formatted(this.text, optionsStr.toString(), String.valueOf(this.multiSelect), String.valueOf(this.optional));
		}
	}
}
