/*
 * Sends JSON POST and PUT requests to paths under one base URI through an OkHttpClient, and
 * returns each result as an AsyncHttpClient Response by way of an adapter that performs the call.
 * Both verbs build their request the same way: an Accept header for JSON, then the caller's
 * headers copied by addHeaders, then a JSON body and the joined URL. No Authorization header is
 * added here. close shuts down the client's dispatcher executor, empties its connection pool and
 * closes its cache.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.adapters.OkHttpCallAsyncHttpResponseAdapter;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.Response;

public final class KerberosAuthenticationProxyClient implements AuthenticationProxyClient {

    private static final Logger LOGGER = LogManager.getLogger(KerberosAuthenticationProxyClient.class);

    private final URI baseUrl;
    private final OkHttpClient okHttpClient;
    private final ObjectMapper objectMapper;

    KerberosAuthenticationProxyClient(final URI baseUrl,
                                      final OkHttpClient client,
                                      final ObjectMapper objectMapper) {
        this.baseUrl = baseUrl;
        this.okHttpClient = client;
        this.objectMapper = objectMapper;
    }

    @Override
    public <T> Response post(String path,
                             T body,
                             Map<CharSequence, Collection<String>> headers) {

        try {
            // Accept is set before the caller's headers. A caller-supplied Accept with values is
            // appended as a second value by addHeader. A caller-supplied Accept with an empty
            // collection replaces this one with an empty value.
            Request.Builder requestBuilder = new Request.Builder().
                    header("Accept", "application/json");
            addHeaders(headers, requestBuilder);
            // Serialization happens here, before any network call. Its JsonProcessingException is
            // an IOException, so in post it shares the single catch with request failures.
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    objectMapper.writeValueAsBytes(body));
            requestBuilder.url(URIUtils.concatenateBaseUrlAndPath(this.baseUrl, path))
                    .post(requestBody);
            Request request = requestBuilder.build();
            // The adapter that performRequest returns is itself the Response handed back to the
            // caller.
            OkHttpCallAsyncHttpResponseAdapter legacyResponseAdapter = new OkHttpCallAsyncHttpResponseAdapter()
                    .performRequest(this.okHttpClient, request);
            return legacyResponseAdapter;
        } catch (IOException e) {
            LOGGER.warn("There was an error sending post request to the auth proxy.");
            LOGGER.debug("There was an error sending post request to the auth proxy.", e);
            throw new RuntimeException("There was an error sending post request to the auth proxy", e);
        }
    }

    @Override
    public <T> Response post(String path, T body) {
        return post(path, body, new HashMap<>(0));
    }

    @Override
    public <T> Response put(String path,
                            T body,
                            Map<CharSequence, Collection<String>> headers) {
        try {
            Request.Builder requestBuilder = new Request.Builder().
                    header("Accept", "application/json");
            addHeaders(headers, requestBuilder);
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    objectMapper.writeValueAsBytes(body));
            requestBuilder.url(URIUtils.concatenateBaseUrlAndPath(this.baseUrl, path))
                    .put(requestBody);
            Request request = requestBuilder.build();
            OkHttpCallAsyncHttpResponseAdapter legacyResponseAdapter = new OkHttpCallAsyncHttpResponseAdapter()
                    .performRequest(this.okHttpClient, request);
            return legacyResponseAdapter;
        } catch (JsonProcessingException e) {
            // This catch has to come before the IOException one, because JsonProcessingException
            // is its subclass and Java rejects a subclass caught after its superclass.
            LOGGER.warn("There was an error serializing the request body.");
            LOGGER.debug("There was an error serializing the request body.", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            LOGGER.warn("There was an error sending post request to the auth proxy.");
            LOGGER.debug("There was an error sending post request to the auth proxy.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> Response put(String path, T body) {
        return put(path, body, new HashMap<>(0));
    }

    @Override
    public void close() {
        // ExecutorService.shutdown stops the executor from taking new tasks for asynchronous
        // calls, while work already submitted still runs.
        this.okHttpClient.dispatcher().executorService().shutdown();
        this.okHttpClient.connectionPool().evictAll();
        // cache() is null when the client was built without a cache, so only a configured cache is
        // closed.
        if (this.okHttpClient.cache() != null) {
            try {
                this.okHttpClient.cache().close();
            } catch (IOException e) {
                LOGGER.error("The connection could not be closed.");
                LOGGER.debug("The connection could not be closed.", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A header with an empty value collection is still sent, with an empty value, through
     * header(), which replaces earlier values of that name. Otherwise each value goes through
     * addHeader, so a key X with values [a, b] sends two X headers.
     */
    private static void addHeaders(Map<CharSequence, Collection<String>> headers,
                                   Request.Builder requestBuilder) {
        headers.forEach((charSequence,
                         strings) -> {
            if (strings.isEmpty()) {
                requestBuilder.header(charSequence.toString(), "");
            } else {
                strings.forEach(s -> requestBuilder.addHeader(charSequence.toString(), s));
            }
        });
    }
}
