/*
 * Follows onComplete: pick an error consumer or ignore errors, yielding ErrorHandling.
 */
package org.talend.studio.qlik.llmgateway.internal;

import java.util.function.Consumer;

public interface StreamingCompletionHandling {
     ErrorHandling onError(Consumer<Throwable> errorHandler);

     ErrorHandling ignoreErrors();
}
