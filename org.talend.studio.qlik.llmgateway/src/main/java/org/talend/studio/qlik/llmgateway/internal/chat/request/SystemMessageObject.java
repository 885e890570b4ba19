package org.talend.studio.qlik.llmgateway.internal.chat.request;

/**
 * Marker for classes used in System message list
 */
public interface SystemMessageObject {

}
