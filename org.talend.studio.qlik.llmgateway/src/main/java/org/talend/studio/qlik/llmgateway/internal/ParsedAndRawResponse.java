package org.talend.studio.qlik.llmgateway.internal;

import dev.langchain4j.Internal;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.ServerSentEvent;
import dev.langchain4j.model.chat.response.StreamingHandle;

/**
 * A parsed gateway response together with what it was parsed from: the HTTP response, and for a
 * streamed chunk the event it came in and the handle that can cancel the stream.
 */
@Internal
public class ParsedAndRawResponse<R> {

    private final R parsedResponse;
    private final SuccessfulHttpResponse rawHttpResponse;
    private final ServerSentEvent rawServerSentEvent;
    private final StreamingHandle streamingHandle;

    private ParsedAndRawResponse(Builder<R> builder) {
        this.parsedResponse = builder.parsedResponse;
        this.rawHttpResponse = builder.rawHttpResponse;
        this.rawServerSentEvent = builder.rawServerSentEvent;
        this.streamingHandle = builder.streamingHandle;
    }

    public R parsedResponse() {
        return parsedResponse;
    }

    public SuccessfulHttpResponse rawHttpResponse() {
        return rawHttpResponse;
    }

    /**
     * Null for a blocking call.
     */
    public ServerSentEvent rawServerSentEvent() {
        return rawServerSentEvent;
    }

    /**
     * Null for a blocking call, never null for a streamed chunk.
     */
    public StreamingHandle streamingHandle() {
        return streamingHandle;
    }

    public static <R> Builder<R> builder() {
        return new Builder<>();
    }

    public static class Builder<R> {

        private R parsedResponse;
        private SuccessfulHttpResponse rawHttpResponse;
        private ServerSentEvent rawServerSentEvent;
        private StreamingHandle streamingHandle;

        public Builder<R> parsedResponse(R parsedResponse) {
            this.parsedResponse = parsedResponse;
            return this;
        }

        public Builder<R> rawHttpResponse(SuccessfulHttpResponse rawHttpResponse) {
            this.rawHttpResponse = rawHttpResponse;
            return this;
        }

        public Builder<R> rawServerSentEvent(ServerSentEvent rawServerSentEvent) {
            this.rawServerSentEvent = rawServerSentEvent;
            return this;
        }

        public Builder<R> streamingHandle(StreamingHandle streamingHandle) {
            this.streamingHandle = streamingHandle;
            return this;
        }

        public ParsedAndRawResponse<R> build() {
            return new ParsedAndRawResponse<>(this);
        }
    }
}
