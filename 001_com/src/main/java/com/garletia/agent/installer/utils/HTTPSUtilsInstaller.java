/*
 * Builds OkHttp clients for the installer. buildHTTPClient creates a client from the proxy and
 * Kerberos settings, and uses their DEFAULT values when either argument is null.
 * configureTLSIfSecureURL then derives a copy of that client with a TLSv1.2 SSL context, but only
 * when the URL is https. getPortNumber turns a port string into a number and falls back to 8080
 * when the string cannot be parsed. Callers build the client first and then pass it, with each
 * target URL, through configureTLSIfSecureURL, which returns the same client untouched for
 * non-https URLs.
 */
package com.garletia.agent.installer.utils;

import com.garletia.agent.installer.ProxyInfo;
import com.garletia.agent.installer.ProxyKerberosInfo;
import com.garletia.agent.util.InstallerLoggingUtils;
import com.garletia.transport.security.proxy.OkHttpProxyConfigurator;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class HTTPSUtilsInstaller
{
    /**
     * Protocol name passed to SSLContext.getInstance; every https client derived here uses a
     * context of this protocol instead of OkHttp's default.
     */
    private static final String TLS_VERSION = "TLSv1.2";
    /**
     * Port used when no proxy info is given or when its port string cannot be parsed.
     */
    private static final Integer DEFAULT_PROXY_PORT_NUMBER = 8080;

    @NotNull
    public static Integer getPortNumber(String portStr)
    {
        String port = portStr;
        if (port == null)
        {
            port = "";
        }
        // Starting from the default means any parse failure leaves 8080. For example, " 3128 "
        // trims to 3128, while null becomes "" and "abc" fails to parse, so both give 8080.
        Integer portNumber = DEFAULT_PROXY_PORT_NUMBER;
        try
        {
            portNumber = Integer.parseInt(port.trim());
        }
        catch (NumberFormatException ignore)
        {
        }
        return portNumber;
    }

    @NotNull
    public static OkHttpClient configureTLSIfSecureURL(
            OkHttpClient httpClient, URL url, boolean isOnPrem) throws NoSuchAlgorithmException, KeyManagementException
    {

        // Plain http, or any other scheme, needs no TLS setup, so the caller's own client is
        // returned as is.
        if (!isHttpsURL(url))
        {
            return httpClient;
        }

        // A fresh context is made on each call, and the result is built from newBuilder, so the
        // client passed in keeps its original socket factory.
        final SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);

        // On-prem targets get a wrapping trust manager and keep the client's hostname verifier;
        // all other https targets install the client's own trust manager directly.
        if (isOnPrem)
        {
            return configureOkHttpClientWithPlatformTrust(httpClient, sslContext);
        }

        // The trust manager given to init is also passed to sslSocketFactory, because OkHttp takes
        // the trust manager together with a custom socket factory.
        sslContext.init(null, new TrustManager[]{httpClient.x509TrustManager()}, null);
        return httpClient.newBuilder().sslSocketFactory(sslContext.getSocketFactory(), httpClient.x509TrustManager()).build();
    }

    @NotNull
    public static OkHttpClient buildHTTPClient(ProxyInfo proxyInfo, ProxyKerberosInfo proxyKerberosInfo)
    {

        Integer portNumber = DEFAULT_PROXY_PORT_NUMBER;
        // With null proxy info the port stays 8080 and ProxyInfo.DEFAULT supplies host, user and
        // password; otherwise the port is parsed from the info's own string.
        if (proxyInfo == null)
        {
            proxyInfo = ProxyInfo.DEFAULT;
        }
        else
        {
            portNumber = getPortNumber(proxyInfo.getPort());
        }

        if (proxyKerberosInfo == null)
        {
            proxyKerberosInfo = ProxyKerberosInfo.DEFAULT;
        }
        ProxyAuthConfiguration proxyAuthConfiguration = new ProxyAuthConfiguration(
                proxyInfo.getHost(),
                portNumber,
                proxyInfo.getUser(),
                proxyInfo.getPassword(),
                proxyInfo.isTrafficInspectionEnabled(),
                proxyKerberosInfo.getKrb5ConfigurationPath(),
                proxyKerberosInfo.getJaasConfigurationPath()
        );

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // The configurator receives every proxy setting in one ProxyAuthConfiguration and logs
        // through InstallerLoggingUtils.info; the builder it returns is the one built.
        httpClientBuilder = (new OkHttpProxyConfigurator(InstallerLoggingUtils::info)).configure(httpClientBuilder, proxyAuthConfiguration);

        return httpClientBuilder.build();
    }

    /**
     * Wraps the client's trust manager in an X509TrustManager that forwards each check and issuer
     * query to it. The given context must not yet be initialised, since init is called on it here.
     */
    @NotNull
    private static OkHttpClient configureOkHttpClientWithPlatformTrust(OkHttpClient httpClient, SSLContext sslContext) throws KeyManagementException
    {
        // Create a trust manager that validates certificate chains against the client's trust manager
        final X509TrustManager platformTrustManager = httpClient.x509TrustManager();
        final TrustManager[] trustManagers = new TrustManager[]{
                new X509TrustManager()
                {
                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
                    {
                        platformTrustManager.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
                    {
                        platformTrustManager.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return platformTrustManager.getAcceptedIssuers();
                    }
                }
        };
        // Install the validating trust manager
        sslContext.init(null, trustManagers, null);
        // The hostname verifier is copied explicitly from the source client alongside the new
        // socket factory and trust manager.
        return httpClient.newBuilder().sslSocketFactory(sslContext.getSocketFactory(),
                (X509TrustManager) trustManagers[0]).
                hostnameVerifier(httpClient.hostnameVerifier()).build();

    }

    /**
     * Compares the scheme ignoring case, so "HTTPS" and "https" both count as secure.
     */
    private static boolean isHttpsURL(URL url)
    {
        return url.getProtocol().compareToIgnoreCase("https") == 0;
    }
}
