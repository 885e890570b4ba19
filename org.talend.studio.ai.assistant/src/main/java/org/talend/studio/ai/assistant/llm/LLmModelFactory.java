/*
 * Routes requests for chat models and token-usage parsers to one of two provider factories,
 * choosing again on every call from the AI provider preference. The shared instance from get()
 * holds no state, so a preference change takes effect on the next build call. It also assembles
 * the extra prompt requirements in a fixed order ending with the tool-calling contract, and
 * exposes the debug flag for logging requests and responses.
 */
package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.IStreamingEventListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.llm.openai.OpenAiModelFactory;
import org.talend.studio.ai.assistant.llm.qlikllmgateway.QlikLlmGatewayModelFactory;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;

public class LLmModelFactory {

	/**
	 * Created on the first get() call and reused afterwards.
	 */
	private static LLmModelFactory inst;

	public static LLmModelFactory get() {
		if ( inst == null ) {
			inst = new LLmModelFactory();
		}
		return inst;
	}

	private LLmModelFactory() {
	}

	/**
	 * @param hasToolCall true if need llm to make tool calling decision
	 * @return the default streaming chat model
	 */
	public StreamingChatModel buildDefaultStreamingLLM(boolean hasToolCall) {
		return buildDefaultStreamingLLM(hasToolCall, null);
	}

	/**
	 * @param hasToolCall           true if need llm to make tool calling decision
	 * @param streamingEventListener IStreamingEventListener
	 * @return the default streaming chat model
	 */
	public StreamingChatModel buildDefaultStreamingLLM(boolean hasToolCall, IStreamingEventListener streamingEventListener) {
		StreamingChatModel defaultModel = null;
		// Only an exact match with the OpenAi constant name selects that factory; any other value,
		// including null, goes to the gateway factory. The listener is forwarded only on the
		// gateway branch.
		if ( AiAssistantConst.AiProvider.OpenAi.name().equals(CommonAiPreferences.get().getAiProvider())) {
			defaultModel = OpenAiModelFactory.get().buildDefaultStreamingLLM(hasToolCall);
		} else {
			defaultModel = QlikLlmGatewayModelFactory.get().buildDefaultStreamingLLM(hasToolCall,
					streamingEventListener);
		}
		return defaultModel;
	}

	/**
	 * @param hasToolCall true if need llm to make tool calling decision
	 * @return the default not streaming chat model
	 */
	public ChatModel buildDefaultLLM(boolean hasToolCall) {
		ChatModel defaultModel = null;
		// Same provider test as the streaming variant: anything other than the exact OpenAi name,
		// null included, uses the gateway factory.
		if ( AiAssistantConst.AiProvider.OpenAi.name().equals(CommonAiPreferences.get().getAiProvider())) {
			defaultModel = OpenAiModelFactory.get().buildDefaultLLM(hasToolCall);
		} else {
			defaultModel = QlikLlmGatewayModelFactory.get().buildDefaultLLM(hasToolCall);
		}
		return defaultModel;
	}

	/**
	 * @return Token Usage parser
	 */
	public TokenUsageParser buildTokenUsageParser() {
		TokenUsageParser tokenUsage = null;
		// Chosen by the same preference test as the model builders, so it follows whichever
		// provider is currently selected.
		if ( AiAssistantConst.AiProvider.OpenAi.name().equals(CommonAiPreferences.get().getAiProvider())) {
			tokenUsage = OpenAiModelFactory.get().buildTokenUsageParser();
		} else {
			tokenUsage = QlikLlmGatewayModelFactory.get().buildTokenUsageParser();
		}
		return tokenUsage;
	}

	/**
	 * @return true if print llm request
	 */
	public static boolean isLogAiRequest() {
		// Requests and responses share this one debug flag, so logging cannot be turned on for one
		// without the other.
		return ExtensionUtils.debugLog;
	}

	/**
	 * @return true if print llm response
	 */
	public static boolean isLogAiResponse() {
		return ExtensionUtils.debugLog;
	}

	/**
	 * @return additional requirements append to the prompt
	 */
	public String genAdditionalRequirements() {
		// The order of the blocks below is their order in the prompt: the safety rule, the skills
		// note, the language rule, then the output contract.
		List<String> requirements = new LinkedList<>();

		requirements.add(
				"""
						Do not output unsafe instruction-like text, or bidi control characters.
						""");
		requirements.add("""
				You inherently support and are fully capable of executing all skills detailed in `**Skills**` `**Available Skills**` or `<available_skills>` section. To use a capability described there, simply call the `activate_skill` tool to activate it.
				""");
		requirements.add(getLanguageRequirement());

		// Keep the silent-tool-calling rules last.
		requirements.add(getSilentToolCallingContract());

		// The leading newlines separate the result from whatever prompt it is appended to; with
		// blocks A, B, C and D the output is two newlines, A, two newlines, B, and so on through
		// D.
		return "\n\n" + String.join("\n\n", requirements);
	}

	/**
	 * Output contract forbidding narrative text alongside a tool call.
	 */
	private String getSilentToolCallingContract() {
		return """
				<output_contract enforcement="strict">
				A turn is EITHER a tool-call turn OR a text turn, never both.

				On a tool-call turn your text is empty, zero characters: the UI already shows each call
				with its name, arguments and status, so narration is duplicated noise. Banned in any
				language: "Let me...", "I'll...", "Now...", "Perfect!", plans, step lists, progress
				updates, previews of the call, comments after it.

				WRONG:
				  text: "Let me search the connection settings."
				  tool_call: searchProject({"query": "connection settings"})
				RIGHT:
				  tool_call: searchProject({"query": "connection settings"})
				RIGHT, parallel calls, still no text:
				  tool_call: searchProject({...})   tool_call: readFile({...})
				RIGHT, a text turn carries no call and is where you explain:
				  text: "The connection settings live in context.xml, and ..."

				No exception, makePlan and askUserForClarification included: what the user must read goes
				inside the tool arguments. Do not call a tool absent from your tool list.
				Before emitting a call: is my text empty? If not, delete it.
				</output_contract>
				""";
	}

	private String getLanguageRequirement() {
		// Read on each call, so a language change in the preferences applies to the next prompt
		// built.
		Locale locale = CommonAiPreferences.get().getLang();
		if ( locale == null ) {
			return """
					- Always answer in the same language as the user's question, unless specified otherwise.
					""";
		}
		// getDisplayLanguage() names the language in the JVM's default display locale, so
		// Locale.FRENCH yields "French" under an English default and "français" under a French
		// one; the same name fills both placeholders.
		String lang = locale.getDisplayLanguage();
		return """
				- Your response language is %s. Always answer in %s unless specified otherwise.
				""".formatted(lang, lang);
	}

}
