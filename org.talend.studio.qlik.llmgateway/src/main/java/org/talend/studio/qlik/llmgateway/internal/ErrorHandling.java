/*
 * Last step of the fluent chain; execute returns a ResponseHandle.
 */
package org.talend.studio.qlik.llmgateway.internal;

public interface ErrorHandling {
    ResponseHandle execute();
}
