/*
 * Builds OkHttp clients whose proxy settings come from a ProxyAuthConfiguration, and derives
 * mutual-TLS copies of such clients. buildHttpClient and buildWsClient both go through
 * doBuildOkHttpClient, and the WebSocket client differs only in having no read timeout.
 * configureMutualTlsInHttpClient then takes an SSLContext for the client side. A non-null
 * TrustManagerFactory makes it check server certificates with that factory's X509 trust manager;
 * otherwise the initial client's trust manager is kept.
 */
package com.garletia.agent.util.client.okhttp;

import com.garletia.transport.security.proxy.OkHttpProxyConfigurator;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class HTTPSUtils {

    private static final Logger LOGGER = LogManager.getLogger(HTTPSUtils.class);

    @NotNull
    public static OkHttpClient buildHttpClient(ProxyAuthConfiguration proxyAuthConfiguration) {
        return doBuildOkHttpClient(proxyAuthConfiguration, false);
    }

    @NotNull
    public static OkHttpClient buildWsClient(ProxyAuthConfiguration proxyAuthConfiguration) {
        return doBuildOkHttpClient(proxyAuthConfiguration, true);
    }

    @NotNull
    public static OkHttpClient configureMutualTlsInHttpClient(OkHttpClient initialHttpClient, SSLContext sslContext, TrustManagerFactory trustManagerFactory) {
        if (isOnPrem(trustManagerFactory)) {
            return configureMutualTlsInOnPremHttpClient(initialHttpClient, sslContext, trustManagerFactory);
        } else {
            // With no factory, the SSL context supplies the client certificates, while server
            // certificates are still checked by the trust manager the initial client already
            // holds.
            return initialHttpClient.newBuilder().sslSocketFactory(sslContext.getSocketFactory(), initialHttpClient.x509TrustManager()).build();
        }
    }

    /**
     * Server certificates are checked with the X509 trust manager of the given factory,
     * while the host name of the server is verified with the verifier of the initial client.
     */
    @NotNull
    private static OkHttpClient configureMutualTlsInOnPremHttpClient(OkHttpClient initialHttpClient, SSLContext sslContext, TrustManagerFactory trustManagerFactory) {
        X509TrustManager trustManager = null;
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // When several X509 trust managers are returned, each match overwrites the previous one,
        // so the last one wins.
        for (TrustManager manager : trustManagers) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
            }
        }
        // OkHttp's sslSocketFactory needs an X509TrustManager, so a factory without one fails
        // here, naming its algorithm and trust managers in the message.
        if (trustManager == null) {
            throw new IllegalStateException(String.format("Unexpected trust managers for default algorithm %s: %s",
                    trustManagerFactory.getAlgorithm(), Arrays.toString(trustManagers)));
        }
        return initialHttpClient.newBuilder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .hostnameVerifier(initialHttpClient.hostnameVerifier())
                .build();
    }

    @NotNull
    private static OkHttpClient doBuildOkHttpClient(ProxyAuthConfiguration proxyAuthConfiguration,
                                                    boolean isWsClient) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // The configurator hands back a builder that is reassigned before use, and its debug
        // messages go to this class's logger.
        httpClientBuilder = new OkHttpProxyConfigurator(LOGGER::debug).configure(httpClientBuilder, proxyAuthConfiguration);
        if (isWsClient) {
            // In OkHttp a read timeout of zero means no timeout, so an idle WebSocket is not
            // closed while it waits for frames.
            httpClientBuilder = httpClientBuilder.readTimeout(0, TimeUnit.MILLISECONDS);
        }
        return httpClientBuilder.build();
    }

    private static boolean isOnPrem(TrustManagerFactory trustManagerFactory) {
        return trustManagerFactory != null;
    }

}
