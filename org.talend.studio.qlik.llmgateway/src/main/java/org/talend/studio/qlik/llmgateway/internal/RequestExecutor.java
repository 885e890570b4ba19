/*
 * Runs one prepared gateway request, either as one blocking call or as a stream of server-sent
 * events. executeRaw sends the request and parses the whole body into the response class. For
 * streaming, onRawPartialResponse starts a small fluent chain that collects a partial handler, an
 * optional completion handler and an error handler. The final ErrorHandling, when executed, calls
 * stream, which registers a listener that parses each event and reports completion or failure.
 * Both paths parse through the same mapper in parse.
 */
package org.talend.studio.qlik.llmgateway.internal;

import static dev.langchain4j.http.client.sse.ServerSentEventParsingHandleUtils.toStreamingHandle;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.langchain4j.Internal;
import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.CancellationUnsupportedHandle;
import dev.langchain4j.http.client.sse.ServerSentEvent;
import dev.langchain4j.http.client.sse.ServerSentEventContext;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.model.chat.response.StreamingHandle;

import java.util.function.Consumer;

/**
 * One prepared gateway call, run either blocking (executeRaw) or as a stream of JSON objects
 * (onRawPartialResponse ... execute). A non-2xx answer surfaces as langchain4j's HttpException,
 * carrying the status code and the response body.
 */
@Internal
public class RequestExecutor<R> {

    private final HttpClient httpClient;
    private final HttpRequest httpRequest;
    private final Class<R> responseClass;

    /**
     * Package-private; instances come from the client's chatCompletion.
     */
    RequestExecutor(HttpClient httpClient, HttpRequest httpRequest, Class<R> responseClass) {
        this.httpClient = httpClient;
        this.httpRequest = httpRequest;
        this.responseClass = responseClass;
    }

    /**
     * Sends the request and parses the whole body as one response.
     */
    public ParsedAndRawResponse<R> executeRaw() {
        // Blocks until the whole body is read. A body that fails to parse throws
        // IllegalStateException from parse, and the raw response is kept next to the parsed one.
        SuccessfulHttpResponse rawHttpResponse = httpClient.execute(httpRequest);
        return ParsedAndRawResponse.<R>builder().parsedResponse(parse(rawHttpResponse.body()))
                .rawHttpResponse(rawHttpResponse).build();
    }

    /**
     * Starts the streaming chain: every JSON object of the body reaches the handler, parsed, with
     * the event it came in and a handle that can cancel the stream.
     */
    public StreamingResponseHandling onRawPartialResponse(Consumer<ParsedAndRawResponse<R>> partialResponseHandler) {
        // Building this chain sends nothing; each lambda below waits to call stream until it is
        // executed.
        return new StreamingResponseHandling() {

            @Override
            public StreamingCompletionHandling onComplete(Runnable completionHandler) {
                return new StreamingCompletionHandling() {

                    @Override
                    public ErrorHandling onError(Consumer<Throwable> errorHandler) {
                        // Each execution calls stream anew with a new listener, so executing the
                        // same ErrorHandling twice sends the request twice.
                        return () -> stream(partialResponseHandler, completionHandler, errorHandler);
                    }

                    @Override
                    public ErrorHandling ignoreErrors() {
                        return () -> stream(partialResponseHandler, completionHandler, e -> {
                            // errors are ignored on request
                        });
                    }
                };
            }

            @Override
            public ErrorHandling onError(Consumer<Throwable> errorHandler) {
                // When onComplete is skipped, completion becomes a no-op.
                return () -> stream(partialResponseHandler, () -> {
                    // no completion handler given
                }, errorHandler);
            }

            @Override
            public ErrorHandling ignoreErrors() {
                return () -> stream(partialResponseHandler, () -> {
                    // no completion handler given
                }, e -> {
                    // errors are ignored on request
                });
            }
        };
    }

    private ResponseHandle stream(Consumer<ParsedAndRawResponse<R>> partialResponseHandler, Runnable completionHandler,
            Consumer<Throwable> errorHandler) {

        // A new listener per stream, so its fields belong to that one stream only.
        ServerSentEventListener listener = new ServerSentEventListener() {

            // Set in onOpen and read by later callbacks; volatile so a value written in one
            // callback thread is seen in another.
            private volatile SuccessfulHttpResponse response;
            private volatile StreamingHandle streamingHandle;
            // Once an error has been reported the stream does not also complete.
            private volatile boolean failed;

            @Override
            public void onOpen(SuccessfulHttpResponse response) {
                this.response = response;
            }

            @Override
            public void onEvent(ServerSentEvent event) {
                // Events that arrive without a context get one with a handle that cannot cancel,
                // so both paths share the handling below.
                onEvent(event, new ServerSentEventContext(new CancellationUnsupportedHandle()));
            }

            @Override
            public void onEvent(ServerSentEvent event, ServerSentEventContext context) {
                // The handle is taken from the first event's context and reused for every later
                // event of this stream.
                if (streamingHandle == null) {
                    streamingHandle = toStreamingHandle(context.parsingHandle());
                }
                try {
                    partialResponseHandler.accept(ParsedAndRawResponse.<R>builder().parsedResponse(parse(event.data()))
                            .rawHttpResponse(response).rawServerSentEvent(event).streamingHandle(streamingHandle)
                            .build());
                } catch (Exception e) {
                    // A parse failure or an exception thrown by the caller's handler goes to
                    // onError. That marks the stream failed, so the close that follows does not
                    // report completion.
                    onError(e);
                }
            }

            @Override
            public void onClose() {
                // Completion runs only when no error was reported and the handle was not
                // cancelled. A stream that closes before any event has no handle, so it completes.
                // Example: an error on the third event, then close, runs only the error handler.
                if (!failed && (streamingHandle == null || !streamingHandle.isCancelled())) {
                    completionHandler.run();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Set before the handler runs, so any onClose after this point skips completion.
                failed = true;
                errorHandler.accept(throwable);
            }
        };

        httpClient.execute(httpRequest, new QlikLlmGatewayServerSentEventParser(), listener);
        // The handle is created after execute returns and holds no reference to this stream's
        // listener.
        return new ResponseHandle();
    }

    private R parse(String json) {
        try {
            return QlikLlmGatewayUtils.OBJECT_MAPPER.readValue(json, responseClass);
        } catch (JsonProcessingException e) {
            // The JSON that failed is put in the message to help diagnosis.
            throw new IllegalStateException("Cannot read the gateway response: " + json, e);
        }
    }
}
