/*
 * Turns the stack of recorded per-call token usage into a text report of token counts and dollar
 * cost, for the latest call and summed over the whole chat. calcTokenUsageData reads entries from
 * the inherited stack and casts each usage to the OpenAI usage type. Before pricing each entry it
 * calls initPrice for that entry's model, because the three price fields are shared state that
 * every lookup overwrites. A model with no matching row prices at zero, so its token counts still
 * appear but its cost adds nothing.
 */
package org.talend.studio.ai.assistant.llm.openai;

import dev.langchain4j.model.openai.OpenAiChatModelName;
import dev.langchain4j.model.openai.OpenAiTokenUsage;

import java.util.Iterator;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;

public class OpenAiTokenUsageParser extends TokenUsageParser {

	// prices in dollars per million tokens
	private double inputPrice;
	/**
	 * Rate for cached input tokens; calcInputSpent bills cached tokens at this rate and the rest
	 * of the input at inputPrice.
	 */
	private double cachedInputPrice;
	private double outputPrice;

	@Override
	public String calcTokenUsageData() {
		if (!this.isEnable()) {
			return null;
		}
		Stack<TokenUsageData> tokenUsageEntries = this.getTokenUsages();
		if (tokenUsageEntries.isEmpty()) {
			return "No token usage yet";
		}
		TokenUsageData lastUsageEntry = tokenUsageEntries.peek();
		OpenAiTokenUsage lastUsage = ((OpenAiTokenUsage) lastUsageEntry.getUsage());
		String lastModel = lastUsageEntry.getModel();
		StringBuilder data = new StringBuilder();
		data.append(String.format("Current Model: %s", lastModel)).append("\n");
		// The prices must be loaded for the last entry's model before the two calc calls below,
		// since both read the fields that initPrice fills.
		initPrice(lastModel);
		int input = lastUsage.inputTokenCount();
		int cachedInput = lastUsage.inputTokensDetails().cachedTokens();
		int output = lastUsage.outputTokenCount();
		int reasoning = lastUsage.outputTokensDetails().reasoningTokens();
		data.append(String.format("Last time:\n  Tokens > Input: %s, Cached input: %s, Output: %s, Reasoning: %s", input,
				cachedInput, output, reasoning))
				.append("\n");
		double inputSpent = calcInputSpent(input, cachedInput);
		double outputSpent = calcOutputSpent(output, reasoning);
		data.append(String.format("  Cost $ > Input: %.6f, Output: %.6f, Total: %.6f", inputSpent, outputSpent,
				(inputSpent + outputSpent))).append("\n");

		// Every entry is summed, so iteration order does not change the totals. initPrice runs
		// again for each entry, so a chat that switched models prices each call at its own rate.
		Iterator<TokenUsageData> iterator = tokenUsageEntries.iterator();
		input = 0;
		cachedInput = 0;
		output = 0;
		reasoning = 0;
		double totalInputSpent = 0;
		double totalOutputSpent = 0;
		while (iterator.hasNext()) {
			TokenUsageData nextEntry = iterator.next();
			String model = nextEntry.getModel();
			initPrice(model);
			final OpenAiTokenUsage next = (OpenAiTokenUsage) nextEntry.getUsage();
			final int curInput = next.inputTokenCount();
			final int curCachedInput = next.inputTokensDetails().cachedTokens();
			final int curOutput = next.outputTokenCount();
			final int curReasoning = next.outputTokensDetails().reasoningTokens();
			totalInputSpent += calcInputSpent(curInput, curCachedInput);
			totalOutputSpent += calcOutputSpent(curOutput, curReasoning);
			input += curInput;
			cachedInput += curCachedInput;
			output += curOutput;
			reasoning += curReasoning;
		}
		
		data.append(String.format("Total data in this chat:\n  Tokens > Input: %s, Cached input: %s, Output: %s, Reasoning: %s",
				input, cachedInput, output, reasoning)).append("\n");
		data.append(String.format("  Cost $ > Input: %.6f, Output: %.6f, Total: %.6f", totalInputSpent, totalOutputSpent,
   			 (totalInputSpent + totalOutputSpent)));
		return data.toString();
	}

	/**
	 * Cached tokens are part of the input count, so they are removed from the full-rate part.
	 * Example at 1.25 and 0.125 per million: 10000 input with 4000 cached gives 6000*1.25/1e6 =
	 * 0.0075, plus 4000*0.125/1e6 = 0.0005, for a total of 0.0080.
	 */
	private double calcInputSpent(int input, int cachedInput) {
		return ((input - cachedInput) * inputPrice / 1000000) + (cachedInput * cachedInputPrice / 1000000);
	}

	/**
	 * Every output token is billed at the output rate, and the reasoning count adds no cost of its
	 * own. Example: 2000 output tokens at 10 per million cost 0.02.
	 */
	private double calcOutputSpent(int output, int reasoning) {
		return (output * outputPrice / 1000000);
	}

	/**
	 * Matches the model name case-insensitively against a fixed list. A null or unlisted name
	 * falls through to zero prices, so every cost for that entry prints as 0.000000.
	 */
	private void initPrice(String model) {
		if (StringUtils.equalsIgnoreCase(model, "gpt-5")) {
			this.inputPrice = 1.25;
			this.cachedInputPrice = 0.125;
			this.outputPrice = 10;
		} else if (StringUtils.equalsIgnoreCase(model, "gpt-5-mini")) {
			this.inputPrice = 0.25;
			this.cachedInputPrice = 0.025;
			this.outputPrice = 2;
		} else if (StringUtils.equalsIgnoreCase(model, "gpt-5-nano")) {
			this.inputPrice = 0.05;
			this.cachedInputPrice = 0.005;
			this.outputPrice = 0.4;
		} else if (StringUtils.equalsIgnoreCase(model, OpenAiChatModelName.GPT_4_1.toString())) {
			this.inputPrice = 2;
			this.cachedInputPrice = 0.5;
			this.outputPrice = 8;
		} else if (StringUtils.equalsIgnoreCase(model, OpenAiChatModelName.GPT_4_1_MINI.toString())) {
			this.inputPrice = 0.4;
			this.cachedInputPrice = 0.1;
			this.outputPrice = 1.6;
		} else if (StringUtils.equalsIgnoreCase(model, OpenAiChatModelName.GPT_4_1_NANO.toString())) {
			this.inputPrice = 0.1;
			this.cachedInputPrice = 0.025;
			this.outputPrice = 0.4;
		} else if (StringUtils.equalsIgnoreCase(model, OpenAiChatModelName.GPT_4_O_MINI.toString())) {
			this.inputPrice = 0.15;
			this.cachedInputPrice = 0.075;
			this.outputPrice = 0.6;
		} else {
			this.inputPrice = 0;
			this.cachedInputPrice = 0;
			this.outputPrice = 0;
		}
	}

}
