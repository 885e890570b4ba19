/*
 * Reads a response body carried as a stream of JSON objects and hands each object to a langchain4j
 * listener as an event with a null name and the object's JSON text as data. parse walks tokens
 * with a shared JsonFactory and passes each object start to parseAndEmitObject. Read errors go to
 * listener.onError, and a failed object read also cancels the handle so the loop ends.
 */
package org.talend.studio.qlik.llmgateway.internal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.http.client.sse.DefaultServerSentEventParsingHandle;
import dev.langchain4j.http.client.sse.ServerSentEvent;
import dev.langchain4j.http.client.sse.ServerSentEventContext;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventListenerUtils;
import dev.langchain4j.http.client.sse.ServerSentEventParser;
import dev.langchain4j.http.client.sse.ServerSentEventParsingHandle;

import java.io.IOException;
import java.io.InputStream;

public class QlikLlmGatewayServerSentEventParser implements ServerSentEventParser {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(JSON_FACTORY);

    @Override
    public void parse(InputStream httpResponseBody, ServerSentEventListener listener) {
        ServerSentEventParsingHandle parsingHandle = new DefaultServerSentEventParsingHandle(httpResponseBody);
        ServerSentEventContext context = new ServerSentEventContext(parsingHandle);

        try (JsonParser parser = JSON_FACTORY.createParser(httpResponseBody)) {

            // Cancellation is checked before each token, so a cancel from the listener through the
            // context stops reading at the next token.
            while (!parsingHandle.isCancelled() && parser.nextToken() != null) {
                JsonToken token = parser.currentToken();
                // Array brackets and loose scalars are skipped, so a top-level array of objects
                // and back-to-back objects both give one event per object.
                if (token == JsonToken.START_OBJECT) {
                    parseAndEmitObject(parser, listener, context);
                }
            }
        } catch (IOException e) {
            notifyError(listener, e);
        }
    }

    private void parseAndEmitObject(
            JsonParser parser,
            ServerSentEventListener listener,
            ServerSentEventContext context) {
        try {
            // readTree consumes through the matching END_OBJECT, so nested objects stay inside
            // this event.
            JsonNode node = OBJECT_MAPPER.readTree(parser);
            if (node != null && node.isObject()) {
                ServerSentEventListenerUtils.ignoringExceptions(() -> {
                    listener.onEvent(new ServerSentEvent(null, node.toString()), context);
                });
            }
        } catch (IOException e) {
            notifyError(listener, e);
            context.parsingHandle().cancel();
        }
    }

    private void notifyError(ServerSentEventListener listener, IOException exception) {
        ServerSentEventListenerUtils.ignoringExceptions(() -> {
            listener.onError(exception);
        });
    }
}
