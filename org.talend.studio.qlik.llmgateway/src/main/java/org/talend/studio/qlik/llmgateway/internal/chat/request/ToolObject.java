package org.talend.studio.qlik.llmgateway.internal.chat.request;

/**
 * Marker for classes used in Tools list
 */
public interface ToolObject {

}
