/*
 * Handle that ErrorHandling.execute returns; it exposes only a cancel method.
 */
package org.talend.studio.qlik.llmgateway.internal;

public class ResponseHandle {
    public void cancel() {
            throw new UnsupportedOperationException("Not supported yet");
    }
}
