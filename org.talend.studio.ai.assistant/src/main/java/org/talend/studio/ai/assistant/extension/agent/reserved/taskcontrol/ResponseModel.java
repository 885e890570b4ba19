/*
 * Holds the state of one streamed assistant response: the growing message text, completion and
 * error flags, token usage text, and an agentic tree of agent nodes with their tool calls. In the
 * tree, activeAgentNodeIds names nodes in call order. resolveActiveStack maps those ids onto node
 * objects. resolveSourceAgent reduces that stack to a SourceAgent describing the innermost agent
 * and the agent ids above it. applySourceAgent then copies that description onto this response's
 * source-agent fields, or resets them when given null, so those two static methods are meant to
 * run before it.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseModel {
    private long lastSentTimestamp = 0;
    private String respId;
    /**
     * The builder is handed out as is by getMessage, so callers append to it in place; setMessage
     * swaps in a different builder.
     */
    private StringBuilder message = new StringBuilder();
    private ResponseModel.AgenticTreeModel agenticTree;
    private boolean isMessageDone;
    private boolean hasError = false;
    private String errorMsg;
    private String tokenUsage;
    private boolean finalAnswer = false;
    private String sourceAgentId;
    private String sourceAgentLabel;
    private boolean sourceAgentReplyable;
    private List<String> sourceAgentParentCallStack = new ArrayList<>();
    public ResponseModel() {
        // The default id is the current epoch time in milliseconds as a decimal string; setRespId
        // can replace it afterwards.
        this.respId = String.valueOf(System.currentTimeMillis());
    }
    
    public String getRespId() {
        return respId;
    }
    public void setRespId(String respId) {
        this.respId = respId;
    }
    /**
     * Returns the live builder, not a copy, so anything a caller appends also appears in toString.
     */
    public StringBuilder getMessage() {
        return message;
    }
    public void setMessage(StringBuilder message) {
        this.message = message;
    }
    public boolean isMessageDone() {
        return isMessageDone;
    }
    public void setMessageDone(boolean isMessageDone) {
        this.isMessageDone = isMessageDone;
    }
    public boolean isHasError() {
        return hasError;
    }
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
    public String getErrorMsg() {
        return errorMsg;
    }
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getTokenUsage() {
        return tokenUsage;
    }

    public void setTokenUsage(String tokenUsage) {
        this.tokenUsage = tokenUsage;
    }

    public boolean isFinalAnswer() {
        return finalAnswer;
    }

    public void setFinalAnswer(boolean finalAnswer) {
        this.finalAnswer = finalAnswer;
    }

    public long getLastSentTimestamp() {
        return lastSentTimestamp;
    }

    public void setLastSentTimestamp(long lastSentTimestamp) {
        this.lastSentTimestamp = lastSentTimestamp;
    }

    public ResponseModel.AgenticTreeModel getAgenticTree() {
        return agenticTree;
    }

    public void setAgenticTree(ResponseModel.AgenticTreeModel agenticTree) {
        this.agenticTree = agenticTree;
    }

    public String getSourceAgentId() {
        return sourceAgentId;
    }

    public void setSourceAgentId(String sourceAgentId) {
        this.sourceAgentId = sourceAgentId;
    }

    public String getSourceAgentLabel() {
        return sourceAgentLabel;
    }

    public void setSourceAgentLabel(String sourceAgentLabel) {
        this.sourceAgentLabel = sourceAgentLabel;
    }

    public boolean isSourceAgentReplyable() {
        return sourceAgentReplyable;
    }

    public void setSourceAgentReplyable(boolean sourceAgentReplyable) {
        this.sourceAgentReplyable = sourceAgentReplyable;
    }

    /**
     * Returns the live list; after applySourceAgent it is a list owned by this response and no
     * longer shared with the SourceAgent.
     */
    public List<String> getSourceAgentParentCallStack() {
        return sourceAgentParentCallStack;
    }

    public void setSourceAgentParentCallStack(List<String> sourceAgentParentCallStack) {
        this.sourceAgentParentCallStack = sourceAgentParentCallStack;
    }

    /**
     * Passing null resets the four fields to null, false and a fresh empty list, so the call-stack
     * getter still returns a list. A non-null agent's call stack is copied into a new ArrayList,
     * so later edits to the SourceAgent do not leak into this response. SourceAgent's setter turns
     * null into an empty list, so the copy has a list to read.
     */
    public void applySourceAgent(SourceAgent sourceAgent) {
        if (sourceAgent == null) {
            this.sourceAgentId = null;
            this.sourceAgentLabel = null;
            this.sourceAgentReplyable = false;
            this.sourceAgentParentCallStack = new ArrayList<>();
            return;
        }
        this.sourceAgentId = sourceAgent.getAgentId();
        this.sourceAgentLabel = sourceAgent.getLabel();
        this.sourceAgentReplyable = sourceAgent.isReplyable();
        this.sourceAgentParentCallStack = new ArrayList<>(sourceAgent.getParentCallStack());
    }

    /**
     * Builds an id-to-node map, skipping null nodes and null ids; on duplicate ids the later node
     * in agentNodes wins. It then walks activeAgentNodeIds in order and keeps only the ids that
     * resolve. For nodes A, B, C and active ids [A, X, C] the result is [A, C]. If the tree or
     * either of its lists is null, the result is an empty mutable list.
     */
    public static List<AgentNodeModel> resolveActiveStack(AgenticTreeModel agenticTree) {
        List<AgentNodeModel> activeStack = new ArrayList<>();
        if (agenticTree == null || agenticTree.getActiveAgentNodeIds() == null || agenticTree.getAgentNodes() == null) {
            return activeStack;
        }
        Map<String, AgentNodeModel> nodeMap = new HashMap<>();
        for (AgentNodeModel node : agenticTree.getAgentNodes()) {
            if (node == null || node.getId() == null) {
                continue;
            }
            nodeMap.put(node.getId(), node);
        }
        for (String nodeId : agenticTree.getActiveAgentNodeIds()) {
            AgentNodeModel node = nodeMap.get(nodeId);
            if (node != null) {
                activeStack.add(node);
            }
        }
        return activeStack;
    }

    /**
     * Uses the resolved stack, so active ids that match no node do not count toward the size check
     * or the call stack.
     */
    public static SourceAgent resolveSourceAgent(AgenticTreeModel agenticTree) {
        List<AgentNodeModel> activeStack = resolveActiveStack(agenticTree);
        // With zero or one active node there is no caller above the current agent, so no source
        // agent is reported.
        if (activeStack.size() <= 1) {
            return null;
        }
        // The last active node is the source; all nodes before it feed the parent call stack,
        // outermost first.
        AgentNodeModel sourceNode = activeStack.get(activeStack.size() - 1);
        List<String> parentCallStack = new ArrayList<>();
        for (int i = 0; i < activeStack.size() - 1; i++) {
            String agentId = activeStack.get(i).getAgentId();
            // Nodes with a null or empty agentId are left out of the call stack rather than stored
            // as blanks.
            if (agentId == null || agentId.isEmpty()) {
                continue;
            }
            parentCallStack.add(agentId);
        }
        SourceAgent sourceAgent = new SourceAgent();
        sourceAgent.setAgentId(sourceNode.getAgentId());
        // For a stack [n1 (agentId "r"), n2 (agentId null), n3 (agentId "l", label null, not
        // manually invoked)], the result has agentId "l", label "l", replyable true and parent
        // call stack ["r"].
        sourceAgent.setLabel(sourceNode.getLabel() != null ? sourceNode.getLabel() : sourceNode.getAgentId());
        // A node that was invoked manually is marked not replyable; every other node is replyable.
        sourceAgent.setReplyable(!sourceNode.isManuallyInvoked());
        sourceAgent.setParentCallStack(parentCallStack);
        return sourceAgent;
    }

    @Override
    public String toString() {
        // Only the error fields, the flags and the message text are printed; respId, the tree,
        // token usage and the source-agent fields are left out.
        return "ResponseModel{" +
                "errorMsg='" + errorMsg + '\'' +
                ", finalAnswer=" + finalAnswer +
                ", hasError=" + hasError +
                ", isMessageDone=" + isMessageDone +
                ", message=" + message +
                '}';
    }

    /**
     * One tool call recorded under an agent node. Unlike AgentNodeModel.status, callStatus starts
     * as null until set, and callStatusInfo is an untyped payload.
     */
    public static class ToolCallModel {
        private String id;
        private String name;
        private String label;
        private String arguments;
        private CallStatus callStatus;
        private Object callStatusInfo;

        public ToolCallModel() {}

        public ToolCallModel(String id, String name, String label) {
            this.id = id;
            this.name = name;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getArguments() {
            return arguments;
        }

        public void setArguments(String arguments) {
            this.arguments = arguments;
        }

        public CallStatus getCallStatus() {
            return callStatus;
        }

        public void setCallStatus(CallStatus callStatus) {
            this.callStatus = callStatus;
        }

        public Object getCallStatusInfo() {
            return callStatusInfo;
        }

        public void setCallStatusInfo(Object callStatusInfo) {
            this.callStatusInfo = callStatusInfo;
        }
    }

    /**
     * Result of resolveSourceAgent: the innermost active agent plus the agent ids of its callers,
     * ordered outermost first.
     */
    public static class SourceAgent {
        private String agentId;
        private String label;
        private boolean replyable;
        private List<String> parentCallStack = new ArrayList<>();

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isReplyable() {
            return replyable;
        }

        public void setReplyable(boolean replyable) {
            this.replyable = replyable;
        }

        public List<String> getParentCallStack() {
            return parentCallStack;
        }

        public void setParentCallStack(List<String> parentCallStack) {
            // Null becomes an empty list, so getParentCallStack never returns null and
            // applySourceAgent can copy it directly.
            this.parentCallStack = parentCallStack == null ? new ArrayList<>() : parentCallStack;
        }
    }

    /**
     * Constants are lower-case, and Jackson writes and reads enum constants by name by default, so
     * renaming one changes the serialized value.
     */
    public enum CallStatus {
        executing,
        succeed,
        failed,
        cancelled,
    }

    /**
     * Refers to a child of a node by a type string and an id instead of holding the child object.
     */
    public static class AgentNodeChildModel {
        private String type;
        private String id;

        public AgentNodeChildModel() {
        }

        public AgentNodeChildModel(String type, String id) {
            this.type = type;
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * A node in the agentic tree. Its id is what activeAgentNodeIds and parentId refer to; agentId
     * is the separate value that resolveSourceAgent reports.
     */
    public static class AgentNodeModel {
        private String id;
        private String parentId;
        private int level;
        private String agentId;
        private String label;
        private boolean isManuallyInvoked;
        /**
         * New nodes start as executing; children and toolCalls start as empty mutable lists.
         */
        private ResponseModel.CallStatus status = ResponseModel.CallStatus.executing;
        private List<AgentNodeChildModel> children = new ArrayList<>();
        private List<ToolCallModel> toolCalls = new ArrayList<>();

        public AgentNodeModel() {
        }

        public AgentNodeModel(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isManuallyInvoked() {
            return isManuallyInvoked;
        }

        public void setManuallyInvoked(boolean manuallyInvoked) {
            isManuallyInvoked = manuallyInvoked;
        }

        public CallStatus getStatus() {
            return status;
        }

        public void setStatus(CallStatus status) {
            this.status = status;
        }

        public List<AgentNodeChildModel> getChildren() {
            return children;
        }

        public void setChildren(List<AgentNodeChildModel> children) {
            this.children = children;
        }

        public List<ToolCallModel> getToolCalls() {
            return toolCalls;
        }

        public void setToolCalls(List<ToolCallModel> toolCalls) {
            this.toolCalls = toolCalls;
        }
    }



    /**
     * Unknown JSON properties are skipped when reading, so payloads with extra fields still load
     * into this class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AgenticTreeModel {
        private String id;
        /**
         * The initializer runs for both constructors, so the explicit assignment in the id
         * constructor only repeats it. A Jackson read can overwrite the value later through the
         * setter.
         */
        private long createdTimestamp = System.currentTimeMillis();
        private String rootAgentNodeId;
        private String activeAgentNodeId;
        /**
         * Order matters: resolveSourceAgent treats the first entry as outermost and the last
         * resolvable entry as the current agent.
         */
        private List<String> activeAgentNodeIds = new ArrayList<>();
        private List<AgentNodeModel> agentNodes = new ArrayList<>();
        private boolean done;

        public AgenticTreeModel() {
        }

        public AgenticTreeModel(String id) {
            this.id = id;
            this.createdTimestamp = System.currentTimeMillis();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getCreatedTimestamp() {
            return createdTimestamp;
        }

        public void setCreatedTimestamp(long createdTimestamp) {
            this.createdTimestamp = createdTimestamp;
        }

        public String getRootAgentNodeId() {
            return rootAgentNodeId;
        }

        public void setRootAgentNodeId(String rootAgentNodeId) {
            this.rootAgentNodeId = rootAgentNodeId;
        }

        public String getActiveAgentNodeId() {
            return activeAgentNodeId;
        }

        public void setActiveAgentNodeId(String activeAgentNodeId) {
            this.activeAgentNodeId = activeAgentNodeId;
        }

        public List<String> getActiveAgentNodeIds() {
            return activeAgentNodeIds;
        }

        public void setActiveAgentNodeIds(List<String> activeAgentNodeIds) {
            this.activeAgentNodeIds = activeAgentNodeIds;
        }

        public List<AgentNodeModel> getAgentNodes() {
            return agentNodes;
        }

        public void setAgentNodes(List<AgentNodeModel> agentNodes) {
            this.agentNodes = agentNodes;
        }

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        @JsonIgnore
        public boolean isEmpty() {
            if(this.agentNodes==null || this.agentNodes.isEmpty()){
                return true;
            }
            return false;
        }
    }
}
