/*
 * Builds a plain-text token usage report for the Qlik LLM gateway from the stack of usage entries
 * kept by the base parser. The report gives the current model, then the figures of the most recent
 * entry, then sums over all entries with a round count. When debug logging is on, a numbered
 * per-entry history is also written to the log. Each entry's usage is cast to the gateway usage
 * type, so every entry must hold that type.
 */
package org.talend.studio.ai.assistant.llm.qlikllmgateway;

import java.util.Iterator;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.TokenUsageParser;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.qlik.llmgateway.QlikLlmGatewayTokenUsage;

public class QlikLlmGatewayTokenUsageParser extends TokenUsageParser {

    private static final Logger logger = LoggerFactory.getLogger(QlikLlmGatewayTokenUsageParser.class);

    @Override
    public String calcTokenUsageData() {
        // Null means the feature is off and the caller gets no report at all, which is different
        // from the placeholder text returned when no usage exists yet.
        if (!isEnable()) {
            return null;
        }
        Stack<TokenUsageData> tokenUsages = getTokenUsages();
        if (tokenUsages.isEmpty()) {
            return "No token usage yet";
        }
        StringBuilder data = new StringBuilder();

        // current model
        data.append(String.format("Current Model: %s", getModel())).append("\n");


        // peek returns the top of the stack, the entry pushed most recently, without removing it,
        // so the loop below still counts it.
        TokenUsageData lastUsageEntry = tokenUsages.peek();
        QlikLlmGatewayTokenUsage lastUsage = (QlikLlmGatewayTokenUsage) lastUsageEntry.getUsage();
        Integer input = lastUsage.inputTokenCount();
        Integer inputCache = null;
        // A missing input or output count is treated as zero, and cached tokens also default to
        // zero when the gateway sent no input details.
        if (input == null) {
            input = 0;
        }
        QlikLlmGatewayTokenUsage.InputTokensDetails inputTokensDetails = lastUsage.inputTokensDetails();
        if (inputTokensDetails != null) {
            inputCache = inputTokensDetails.cachedTokens();
        } else {
            inputCache = 0;
        }
        // New input is the part not served from cache: an input of 1,000 with 400 cached gives
        // 600. The %,d formats below group digits by the default locale.
        Integer newInput = input - inputCache;
        Integer output = lastUsage.outputTokenCount();
        if (output == null) {
            output = 0;
        }
        int totalCount = lastUsage.totalTokenCount();

        // last usage
        data.append(String.format("Last agent (%s):\n"
                        + "> Tokens: Input: %,d (Cached: %,d). New Input: %,d. Output: %,d. Total: %,d.\n",
                lastUsageEntry.getAgentName(),
                input, inputCache, newInput, output, totalCount)).append("\n");

        // all usages
        Iterator<TokenUsageData> iterator = tokenUsages.iterator();
        // The same variables are reset and reused as running totals over every entry, including
        // the last one already shown above.
        input = 0;
        output = 0;
        inputCache = 0;
        newInput = 0;
        totalCount = 0;
        StringBuilder tokenHistory = new StringBuilder();
        int i = 0;
        // A Stack iterates from bottom to top in insertion order, so history number 0 is the
        // oldest round and the highest number is the entry reported above.
        while (iterator.hasNext()) {
            TokenUsageData nextEntry = iterator.next();
            QlikLlmGatewayTokenUsage next = (QlikLlmGatewayTokenUsage) nextEntry.getUsage();
            Integer curInput = next.inputTokenCount();
            if (curInput == null) {
                curInput = 0;
            }
            input += curInput;
            Integer curInputCache = null;
            QlikLlmGatewayTokenUsage.InputTokensDetails curInputTokensDetails = next.inputTokensDetails();
            if (curInputTokensDetails != null) {
                curInputCache = curInputTokensDetails.cachedTokens();
            } else {
                curInputCache = 0;
            }
            newInput += (curInput - curInputCache);
            inputCache += curInputCache;
            Integer curOutput = next.outputTokenCount();
            if (curOutput == null) {
                curOutput = 0;
            }
            output += curOutput;
            Integer curTotalTokenCount = next.totalTokenCount();
            totalCount += curTotalTokenCount;
            tokenHistory.append("%s. Input: %,d (Cached: %,d). New Input: %,d. Output: %,d. Total: %,d.\nAgent: [%s], Model: %s\n\n".formatted(
                    i++,
                    curInput, curInputCache, curInput - curInputCache, curOutput, curTotalTokenCount,
                    nextEntry.getAgentName(), nextEntry.getModel()
            ));
        }

        // Rounds is the number of entries. Each total is the sum of the per-entry values, so total
        // new input equals total input minus total cached.
        String totalInfo = String.format("Total:\n"
                        + "> Tokens: Input: %,d (Cached: %,d). New Input: %,d. Output: %,d. Total: %,d.\n"
                        + "> Rounds: %,d.\n",
                input, inputCache, newInput, output, totalCount,
                tokenUsages.size());
        data.append(totalInfo);

        // The numbered history goes only to the log and is never returned; the report just tells
        // the reader to look there.
        if (ExtensionUtils.debugLog) {
            data.append("> For detailed token history, check Studio logs.");
            logger.info("Token History:\n%s\n%s\n".formatted(tokenHistory.toString(), totalInfo));
        }
        data.append("\n");

        return data.toString();
    }
}
