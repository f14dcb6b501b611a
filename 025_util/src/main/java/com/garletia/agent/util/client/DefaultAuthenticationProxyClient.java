/*
 * Sends JSON-bodied POST and PUT requests to paths under one base URI through a shared
 * AsyncHttpClient, and blocks until each response arrives before returning it. Every request first
 * passes its header map through appendAuthHeaders. When the proxy configuration has traffic
 * inspection enabled, that method adds an Authorization bearer token carrying a JWT signed with
 * the certificate details loaded at construction. Checked failures are logged twice, once as a
 * short warning and once at debug level with the stack trace, then rethrown as RuntimeException.
 * close closes the shared client.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.details.utils.DefaultCertificateDetails;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.util.TrafficInspectionUtil;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;

public final class DefaultAuthenticationProxyClient implements AuthenticationProxyClient {

    private static final Logger LOGGER = LogManager.getLogger(DefaultAuthenticationProxyClient.class);

    private final URI baseUrl;
    private final AsyncHttpClient client;
    private final ObjectMapper objectMapper;
    private final ProxyAuthConfiguration proxyAuthConfiguration;
    /**
     * Built once in the constructor with the keystore type FipsUtils reports. It is read on every
     * signed request for the private key, certificate chain and server id.
     */
    private DefaultCertificateDetails certificateDetails;

    private static final String BEARER_TOKEN_PREFIX = "Bearer";
    private static final String AUTHORIZATION_HEADER = "Authorization";

    DefaultAuthenticationProxyClient(final URI baseUrl,
                                     final AsyncHttpClient client,
                                     final ObjectMapper objectMapper,
                                     final ProxyAuthConfiguration proxyAuthConfiguration) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.objectMapper = objectMapper;
        this.proxyAuthConfiguration = proxyAuthConfiguration;
        this.certificateDetails = new DefaultCertificateDetails(FipsUtils.getKeystoreType());
    }

    @Override
    public <T> Response post(String path,
                             T body,
                             Map<CharSequence, Collection<String>> headers) {
        try {
            // Writes into the caller's own map. An Authorization entry the caller passed is
            // replaced, and the map still holds the token after the call returns.
            appendAuthHeaders(headers);
            // Jackson serializes the body while the request is built, so a body that cannot be
            // written fails before anything is sent. Content-Type is set after the caller's
            // headers, so this JSON value replaces any they carried. execute().get() waits for the
            // full response.
            return client.preparePost(URIUtils.concatenateBaseUrlAndPath(this.baseUrl, path))
                    .setBody(objectMapper.writeValueAsBytes(body))
                    .setHeaders(headers)
                    .setHeader("Content-Type", "application/json")
                    .execute()
                    .get();
        } catch (IOException e) {
            // IOException also covers Jackson's JsonProcessingException, so a body that fails to
            // serialize lands in this branch too.
            LOGGER.warn("There was an error sending post request to the auth proxy.");
            LOGGER.debug("There was an error sending post request to the auth proxy.", e);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            LOGGER.warn("There was an error retrieving the response from a post request to the auth proxy.");
            LOGGER.debug("There was an error retrieving the response from a post request to the auth proxy.", e);
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            LOGGER.warn("There was an error executing a post request to the auth proxy.");
            LOGGER.debug("There was an error executing a post request to the auth proxy.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> Response post(String path, T body) {
        // A fresh mutable map is passed because appendAuthHeaders may put an entry into it.
        return post(path, body, new HashMap<>(0));
    }

    @Override
    public <T> Response put(String path,
                            T body,
                            Map<CharSequence, Collection<String>> headers) {
        try {
            appendAuthHeaders(headers);
            return client.preparePut(URIUtils.concatenateBaseUrlAndPath(this.baseUrl, path))
                    .setBody(objectMapper.writeValueAsBytes(body))
                    .setHeaders(headers)
                    .setHeader("Content-Type", "application/json")
                    .execute()
                    .get();
        } catch (JsonProcessingException e) {
            // Only serialization failures reach this branch; writeValueAsBytes declares
            // JsonProcessingException as its checked exception.
            LOGGER.warn("There was an error serializing the request body.");
            LOGGER.debug("There was an error serializing the request body.", e);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            LOGGER.warn("There was an error retrieving the response from a put request to the auth proxy.");
            LOGGER.debug("There was an error retrieving the response from a put request to the auth proxy.", e);
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            LOGGER.warn("There was an error executing a put request to the auth proxy.");
            LOGGER.debug("There was an error executing a put request to the auth proxy.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> Response put(String path, T body) {
        return put(path, body, new HashMap<>(0));
    }

    @Override
    public void close() {
        try {
            this.client.close();
        } catch (IOException e) {
            LOGGER.warn("The connection could not be closed.");
            LOGGER.debug("The connection could not be closed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs a new JWT on every call rather than reusing one, so each request carries a token made
     * at send time. The header value is "Bearer", one space, then the JWT. When inspection is off,
     * the map is left untouched.
     */
    public void appendAuthHeaders(Map<CharSequence, Collection<String>> headers) {
        if (proxyAuthConfiguration.isTrafficInspectionEnabled()) {
            String jwt = TrafficInspectionUtil.generateAndSignJWT(certificateDetails.getPrivateKey(),
                    certificateDetails.getCertChain(),
                    certificateDetails.getServerId());
            String bearerToken = String.format("%s %s", BEARER_TOKEN_PREFIX, jwt);
            headers.put(AUTHORIZATION_HEADER, Lists.newArrayList(bearerToken));
        }
    }
}
