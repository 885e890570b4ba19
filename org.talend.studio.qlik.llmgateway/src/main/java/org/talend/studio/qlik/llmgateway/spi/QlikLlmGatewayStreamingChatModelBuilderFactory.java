package org.talend.studio.qlik.llmgateway.spi;

import dev.langchain4j.Internal;

import java.util.function.Supplier;

import org.talend.studio.qlik.llmgateway.QlikLlmGatewayStreamingChatModel;

/**
 * Supplies the builder returned by {@link QlikLlmGatewayStreamingChatModel#builder()}, found
 * through the service loader.
 */
@Internal
public interface QlikLlmGatewayStreamingChatModelBuilderFactory
        extends Supplier<QlikLlmGatewayStreamingChatModel.QlikLlmGatewayStreamingChatModelBuilder> {
}
