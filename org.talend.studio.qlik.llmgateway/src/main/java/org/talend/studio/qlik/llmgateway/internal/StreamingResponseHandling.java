/*
 * Adds an onComplete callback step ahead of the inherited error choices.
 */
package org.talend.studio.qlik.llmgateway.internal;

public interface StreamingResponseHandling extends AsyncResponseHandling {

    StreamingCompletionHandling onComplete(Runnable completionHandler);

}
