package org.talend.studio.qlik.llmgateway.internal.chat.request;

/**
 * Marker for classes used in Messages list
 */
public interface MessageObject {

}
