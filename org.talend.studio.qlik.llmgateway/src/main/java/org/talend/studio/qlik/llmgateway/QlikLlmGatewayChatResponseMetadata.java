/*
 * Extends langchain4j's response metadata with the gateway's creation time and raw HTTP response,
 * through a Builder that also fills the parent's common fields. tokenUsage always returns the
 * gateway usage type by converting a plain usage, so callers get a single type. toBuilder, equals
 * and hashCode all include the two extra fields.
 */
package org.talend.studio.qlik.llmgateway;

import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.output.TokenUsage;

import java.util.Objects;

/**
 * Response metadata of the gateway: the common langchain4j fields plus the creation time and the
 * raw HTTP response.
 */
public class QlikLlmGatewayChatResponseMetadata extends ChatResponseMetadata {

    private final Long created;
    private final SuccessfulHttpResponse rawHttpResponse;

    private QlikLlmGatewayChatResponseMetadata(Builder builder) {
        super(builder);
        this.created = builder.created;
        this.rawHttpResponse = builder.rawHttpResponse;
    }

    /**
     * A plain TokenUsage is turned into a QlikLlmGatewayTokenUsage with the same counts, so callers
     * can always cast.
     */
    @Override
    public QlikLlmGatewayTokenUsage tokenUsage() {
        // The stored usage can be any TokenUsage, because the parent builder accepts the base
        // type.
        TokenUsage base = super.tokenUsage();
        if (base == null) {
            return null;
        }
        if (base instanceof QlikLlmGatewayTokenUsage qlikTokenUsage) {
            return qlikTokenUsage;
        }
        // A converted usage has null inputTokensDetails, so it carries no cached count; input 10,
        // output 5 and total 15 become the same three numbers with no details.
        return QlikLlmGatewayTokenUsage.builder().inputTokenCount(base.inputTokenCount())
                .outputTokenCount(base.outputTokenCount()).totalTokenCount(base.totalTokenCount()).build();
    }

    public Long created() {
        return created;
    }

    public SuccessfulHttpResponse rawHttpResponse() {
        return rawHttpResponse;
    }

    @Override
    public Builder toBuilder() {
        // super.toBuilder(builder()) copies the parent's fields into a new gateway Builder; the
        // cast holds because builder() creates this Builder type.
        return ((Builder) super.toBuilder(builder())).created(created).rawHttpResponse(rawHttpResponse);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a parent metadata with equal common fields never
        // equals this one; super.equals compares the common fields.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        QlikLlmGatewayChatResponseMetadata that = (QlikLlmGatewayChatResponseMetadata) o;
        return Objects.equals(created, that.created) && Objects.equals(rawHttpResponse, that.rawHttpResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), created, rawHttpResponse);
    }

    @Override
    public String toString() {
        // Leaves out the raw HTTP response; tokenUsage() here goes through the conversion above.
        return "QlikLlmGatewayChatResponseMetadata{id=" + id() + ", modelName=" + modelName() + ", tokenUsage="
                + tokenUsage() + ", finishReason=" + finishReason() + ", created=" + created + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Binding the parent's type parameter to this Builder makes the inherited setters return it,
     * so created and rawHttpResponse can follow them in one chain.
     */
    public static class Builder extends ChatResponseMetadata.Builder<Builder> {

        private Long created;
        private SuccessfulHttpResponse rawHttpResponse;

        public Builder created(Long created) {
            this.created = created;
            return this;
        }

        public Builder rawHttpResponse(SuccessfulHttpResponse rawHttpResponse) {
            this.rawHttpResponse = rawHttpResponse;
            return this;
        }

        @Override
        public QlikLlmGatewayChatResponseMetadata build() {
            return new QlikLlmGatewayChatResponseMetadata(this);
        }
    }
}
