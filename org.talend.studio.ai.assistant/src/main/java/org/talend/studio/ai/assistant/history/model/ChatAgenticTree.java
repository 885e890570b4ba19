/*
 * Pairs a ResponseModel.AgenticTreeModel with a long timestamp; both are filled only through
 * setters, and the timestamp stays 0 until set.
 */
package org.talend.studio.ai.assistant.history.model;

import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;

public class ChatAgenticTree
{
    private long 							timestamp;
    private ResponseModel.AgenticTreeModel 	tree;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ResponseModel.AgenticTreeModel getTree() {
        return tree;
    }

    public void setTree(ResponseModel.AgenticTreeModel tree) {
        this.tree = tree;
    }
}
