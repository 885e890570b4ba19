/*
 * First fluent step: choose an error consumer or ignore errors, returning ErrorHandling.
 */
package org.talend.studio.qlik.llmgateway.internal;

import java.util.function.Consumer;

public interface AsyncResponseHandling {

    ErrorHandling onError(Consumer<Throwable> errorHandler);

    ErrorHandling ignoreErrors();
}
