/*
 * Callbacks that StudioToolService makes around a tool call, each receiving the same
 * ToolCallModel, plus an abort poll that is checked before and after the tool runs.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;

public interface IToolExecutionListener {
	
	void beforeToolExecuting(ResponseModel.ToolCallModel currentToolCallModel);
	
	void onToolExecutionSucceed(ResponseModel.ToolCallModel currentToolCallModel);

    void onToolExecutionFailed(ResponseModel.ToolCallModel currentToolCallModel);
    
    boolean checkAborted();
    
    @Deprecated
	boolean isAborted();
	
}
