/*
 * Collects per-call token usage records for a chat on a stack and, when enabled, formats them as
 * text. The text gives the current model, the most recent usage and the sum over all records.
 * Callers set the model name with updateModel and push records with addTokenUsage;
 * calcTokenUsageData reads both. The enable flag only gates formatting, and records are still
 * collected while it is off. clear empties the records but keeps the model and the flag.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol;

import dev.langchain4j.model.output.TokenUsage;

import java.util.Stack;

public class TokenUsageParser {
    private String model;
    private boolean enable =  false;

    private Stack<TokenUsageData> tokenUsages = new Stack<>();
    
    public boolean isEnable() {
        return enable;
    }

    public String getModel() {
        return model;
    }

    public void setEnable(boolean enable){
        this.enable = enable;
    }

    /**
     * Returns null when disabled and a fixed notice when no records exist. Null counts are read as
     * 0. For records (10 in, 5 out) then (20 in, null out), it prints "This time" 20/0/20 and chat
     * totals 30/5/35. The header uses this parser's model, not the model stored in each record.
     */
    public String calcTokenUsageData() {
        if(!isEnable()){
            return null;
        }
        Stack<TokenUsageData> tokenUsages = getTokenUsages();
        if (tokenUsages.isEmpty()) {
            return "No token usage yet";
        }

        StringBuilder data = new StringBuilder();
        data.append(String.format("Current Model: %s", model)).append("\n");
        TokenUsage lastUsage = tokenUsages.peek().getUsage();
        Integer input = lastUsage.inputTokenCount();
        if (input == null) {
            input = 0;
        }
        Integer output = lastUsage.outputTokenCount();
        if(output ==null) {
            output = 0;
        }
        data.append(String.format("This time:\nTokens > Input: %s, Output: %s, Total: %s",input,output,input+output)).append("\n");

        // sum over every usage recorded in this chat
        input = Integer.valueOf(0);
        output = Integer.valueOf(0);
        // Iterating a Stack runs from the first pushed record to the last; the order does not
        // affect the sums.
        for (TokenUsageData usageData : tokenUsages) {
            TokenUsage next = usageData.getUsage();
            Integer curInput = next.inputTokenCount();
            if (curInput == null ) {
                curInput = 0;
            }
            input += curInput;

            Integer curOutput = next.outputTokenCount();
            if (curOutput == null ) {
                curOutput = 0;
            }
            output += curOutput;
        }
        data.append(String.format("Total tokens in this chat:\nTokens > Input: %s, Output: %s, Total: %s",input,output,input+output)).append("\n");

        return data.toString();
    }

    
    public void updateModel(String model) {
        this.model= model;
    }
    
    /**
     * Null records are ignored. The duplicate test compares the wrapped TokenUsage by reference,
     * so re-adding the same TokenUsage in a new wrapper is skipped. Two distinct TokenUsage
     * objects with equal counts are both kept and both summed.
     */
    public void addTokenUsage(TokenUsageData tokenUsage) {
        if (tokenUsage == null) {
            return;
        }
        // skip usages already recorded (same instance)
        if(tokenUsages.stream().noneMatch(entry-> entry.getUsage()== tokenUsage.getUsage())) {
            this.tokenUsages.push(tokenUsage);
        }
    }

    /**
     * Returns the live stack; calcTokenUsageData reads through this getter, so a subclass override
     * changes what gets formatted.
     */
    protected Stack<TokenUsageData> getTokenUsages() {
        return tokenUsages;
    }
    
    public void clear() {
        this.tokenUsages.clear();
    }

    /**
     * One recorded usage with the model and agent name it came from; calcTokenUsageData reads only
     * the usage.
     */
    public static class TokenUsageData {
        private String model;
        private TokenUsage usage;
        private String agentName;

        public TokenUsageData(String model, TokenUsage usage, String agentName) {
            this.model = model;
            this.usage = usage;
            this.agentName = agentName;
        }

        public String getAgentName() {
            return agentName;
        }

        public void setAgentName(String agentName) {
            this.agentName = agentName;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public TokenUsage getUsage() {
            return usage;
        }

        public void setUsage(TokenUsage usage) {
            this.usage = usage;
        }
    }
}
