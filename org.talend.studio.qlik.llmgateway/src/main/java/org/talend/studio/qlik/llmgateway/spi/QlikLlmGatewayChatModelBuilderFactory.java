package org.talend.studio.qlik.llmgateway.spi;

import dev.langchain4j.Internal;

import java.util.function.Supplier;

import org.talend.studio.qlik.llmgateway.QlikLlmGatewayChatModel;

/**
 * Supplies the builder returned by {@link QlikLlmGatewayChatModel#builder()}, found through the
 * service loader.
 */
@Internal
public interface QlikLlmGatewayChatModelBuilderFactory
        extends Supplier<QlikLlmGatewayChatModel.QlikLlmGatewayChatModelBuilder> {
}
