/*
 * Builds one configured HTTP client for the gateway and turns each chat completion request into a
 * prepared POST. The constructor settles the HTTP client, the timeouts, an optional logging
 * wrapper and a header map once. chatCompletion then writes a request as JSON and hands the
 * finished HttpRequest to a new RequestExecutor, which does the sending. Headers and timeouts are
 * set at construction and reused by every call.
 */
package org.talend.studio.qlik.llmgateway.internal;

import static dev.langchain4j.http.client.HttpMethod.POST;
import static dev.langchain4j.internal.Utils.getOrDefault;
import static dev.langchain4j.internal.ValidationUtils.ensureNotBlank;
import static java.time.Duration.ofSeconds;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.langchain4j.Internal;
import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.HttpClientBuilderLoader;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.log.LoggingHttpClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.talend.studio.qlik.llmgateway.internal.chat.request.ChatCompletionRequest;
import org.talend.studio.qlik.llmgateway.internal.chat.response.ChatCompletionResponse;

/**
 * HTTP client of the gateway. A chat completion is a POST of the request JSON to
 * {@code <baseUrl>/chat/completions}, authorised by {@code Authorization: Bearer <apiKey>}. The
 * request's own "stream" flag tells the gateway whether to answer with one JSON object or with a
 * stream of them.
 */
@Internal
public class QlikLlmGatewayClient {

    /**
     * Path of the chat completions endpoint under the base URL.
     */
    public static final String CHAT_COMPLETIONS_PATH = "chat/completions";

    /**
     * May be the plain client or a logging wrapper around it; every prepared call sends through
     * this one instance.
     */
    private final HttpClient httpClient;
    private final String baseUrl;
    /**
     * Filled once in the constructor and added to every request; nothing in this class changes it
     * afterwards.
     */
    private final Map<String, String> headers;
    /**
     * The builder's map itself, not a copy, so entries changed in it after build show up in
     * requests prepared later; null when none was set.
     */
    private final Map<String, String> customQueryParams;

    public QlikLlmGatewayClient(Builder builder) {
        // The loader supplier runs only when no HTTP client builder was given.
        HttpClientBuilder httpClientBuilder = getOrDefault(builder.httpClientBuilder,
                HttpClientBuilderLoader::loadHttpClientBuilder);
        // Each timeout is the first non-null of the value set on this builder, the value already
        // on the HTTP client builder, and the default. Example: with neither set, connect waits 15
        // s and read 60 s; a 30 s read timeout already on a given HTTP client builder is kept when
        // none is set here. The values are set on that HTTP client builder itself.
        HttpClient client = httpClientBuilder
                .connectTimeout(getOrDefault(getOrDefault(builder.connectTimeout, httpClientBuilder.connectTimeout()),
                        ofSeconds(15)))
                .readTimeout(getOrDefault(getOrDefault(builder.readTimeout, httpClientBuilder.readTimeout()),
                        ofSeconds(60)))
                .build();
        // Unset flags count as false. The wrapper is added only when at least one flag is true;
        // logResponses alone gives a wrapper that logs responses but not requests.
        boolean logRequests = getOrDefault(builder.logRequests, false);
        boolean logResponses = getOrDefault(builder.logResponses, false);
        this.httpClient = logRequests || logResponses
                ? new LoggingHttpClient(client, logRequests, logResponses, builder.logger)
                : client;
        // A null or blank URL fails here, at construction, rather than at the first call.
        this.baseUrl = ensureNotBlank(builder.baseUrl, "baseUrl");

        // Custom headers come last, so they can replace the default ones.
        Map<String, String> requestHeaders = new HashMap<>();
        // Without an API key no Authorization header is sent at all.
        if (builder.apiKey != null) {
            requestHeaders.put("Authorization", "Bearer " + builder.apiKey);
        }
        // The organization, project and user-agent headers are each added only when their value is
        // non-null.
        if (builder.organizationId != null) {
            requestHeaders.put("OpenAI-Organization", builder.organizationId);
        }
        if (builder.projectId != null) {
            requestHeaders.put("OpenAI-Project", builder.projectId);
        }
        if (builder.userAgent != null) {
            requestHeaders.put("User-Agent", builder.userAgent);
        }
        if (builder.customHeaders != null) {
            requestHeaders.putAll(builder.customHeaders);
        }
        this.headers = requestHeaders;
        this.customQueryParams = builder.customQueryParams;
    }

    /**
     * Prepares the call; nothing is sent until executeRaw() or the streaming chain's execute().
     */
    public RequestExecutor<ChatCompletionResponse> chatCompletion(ChatCompletionRequest request) {
        String body;
        try {
            // The body is fixed as a string here, so changing the request object after this call
            // does not change what is sent.
            body = QlikLlmGatewayUtils.OBJECT_MAPPER.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            // A serialization failure is reported as a bad argument before any network work
            // starts.
            throw new IllegalArgumentException("Cannot write the chat completion request as JSON", e);
        }
        // Content-Type is added first, then the shared header map, for every call.
        HttpRequest httpRequest = HttpRequest.builder().method(POST).url(baseUrl, CHAT_COMPLETIONS_PATH)
                .addQueryParams(customQueryParams).addHeader("Content-Type", "application/json").addHeaders(headers)
                .body(body).build();
        // Each call gets its own executor, but all executors share this client's HttpClient.
        return new RequestExecutor<>(httpClient, httpRequest, ChatCompletionResponse.class);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each field stays null until set. The constructor reads null as "use the default" or "leave
     * the header out".
     */
    public static class Builder {

        private HttpClientBuilder httpClientBuilder;
        private String baseUrl;
        private String apiKey;
        private String organizationId;
        private String projectId;
        private Duration connectTimeout;
        private Duration readTimeout;
        private Boolean logRequests;
        private Boolean logResponses;
        private Logger logger;
        private String userAgent;
        private Map<String, String> customHeaders;
        private Map<String, String> customQueryParams;

        public Builder httpClientBuilder(HttpClientBuilder httpClientBuilder) {
            this.httpClientBuilder = httpClientBuilder;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * A null key means no Authorization header.
         */
        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(Duration readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder logRequests(Boolean logRequests) {
            this.logRequests = logRequests;
            return this;
        }

        public Builder logResponses(Boolean logResponses) {
            this.logResponses = logResponses;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * The entries are copied into the header map when the client is built, so later edits to
         * this map do not reach the client.
         */
        public Builder customHeaders(Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        /**
         * Not copied at build; see the client's customQueryParams field.
         */
        public Builder customQueryParams(Map<String, String> customQueryParams) {
            this.customQueryParams = customQueryParams;
            return this;
        }

        /**
         * The base URL is checked here, through the constructor, so a bad value throws from build.
         */
        public QlikLlmGatewayClient build() {
            return new QlikLlmGatewayClient(this);
        }
    }
}
