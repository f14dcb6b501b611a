/*
 * Builds a Netty SslContext around a caller-supplied JDK SSLContext with fixed settings: client
 * mode, TLSv1.2 only, client auth REQUIRE, no ALPN and no StartTLS. The cipher list starts as the
 * JVM's default server cipher suites. It is replaced wholesale when a properties file in the agent
 * configuration folder defines enabledCipherSuites, and FipsUtils decides which of the two files
 * is read. Instances come only from newInstance, and no code in the class changes the fields
 * afterwards, so every build call uses the same settings.
 */
package com.garletia.agent.transport;

import com.garletia.agent.security.FipsUtils;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NettySslContextBuilder {
    private static final Logger LOGGER = LogManager.getLogger(NettySslContextBuilder.class);

    /**
     * TLSv1.2 is the only protocol handed to the engine, so peers that cannot negotiate it fail
     * the handshake.
     */
    protected static final String[] SUPPORTED_PROTOCOLS = { "TLSv1.2" };
    private SSLContext sslContext;
    private boolean isClient = true;
    private ApplicationProtocolConfig apn = null;
    private boolean startTls = false;
    private ClientAuth clientAuth = ClientAuth.REQUIRE;
    private IdentityCipherSuiteFilter identityCipherSuiteFilter = IdentityCipherSuiteFilter.INSTANCE;

    private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
    private static final String TLS_DEFAULT_CONF = "tls-default.conf";
    private static final String TLS_FIPS_CONF = "tls-fips140-2.conf";
    private static final String CIPHER_SUITES = "enabledCipherSuites";

    private NettySslContextBuilder(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public static NettySslContextBuilder newInstance(SSLContext sslContext) {
        return new NettySslContextBuilder(sslContext);
    }

    /**
     * The path is the folder from the system property plus the file name; an unset property makes
     * the path start with "null". A missing or unreadable file yields empty Properties, or
     * whatever was loaded before the failure, and build then keeps the JVM default ciphers.
     */
    private Properties getTlsConfigFromConfDir(String fileName) {
        String confFolder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
        String tlsConfigPath = confFolder + File.separator + fileName;

        File tlsConfigFile = new File(tlsConfigPath);
        Properties properties = new Properties();
        try (FileInputStream inputStream = new FileInputStream(tlsConfigFile)) {
            properties.load(inputStream);
        } catch (IOException e) {
            //ignore, the properties loaded so far are returned
        }

        return properties;
    }

    public SslContext build() {
        // These defaults are the fallback used whenever the configuration file does not name
        // cipher suites.
        SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        Set<String> supportedCiphers = Stream.of(ssf.getDefaultCipherSuites()).collect(Collectors.toSet());

        Properties prop;

        if (FipsUtils.isFipsEnabled()) {
            prop = getTlsConfigFromConfDir(TLS_FIPS_CONF);
        } else {
            prop = getTlsConfigFromConfDir(TLS_DEFAULT_CONF);
        }

        // The value is split on commas and each entry is trimmed, and the set drops duplicates, so
        // "A, B ,A" becomes {A, B}. The list is not checked against the JVM defaults.
        if (prop.get(CIPHER_SUITES) != null) {
            String ciphers = (String) prop.get(CIPHER_SUITES);
            if (ciphers != null) {
                supportedCiphers = Arrays.stream(ciphers.split(",")).map(String::trim).collect(Collectors.toSet());
            }
        }
        LOGGER.info("Supported ciphers: {}  protocols: {} ", supportedCiphers, SUPPORTED_PROTOCOLS);

        // With the identity filter the cipher set is applied exactly as built above.
        return new JdkSslContext(sslContext, isClient, supportedCiphers, identityCipherSuiteFilter, apn, clientAuth,
                SUPPORTED_PROTOCOLS, startTls);
    }

    protected SSLContext getSslContext() {
        return sslContext;
    }

    protected boolean isClient() {
        return isClient;
    }

    protected ApplicationProtocolConfig getApn() {
        return apn;
    }

    protected boolean isStartTls() {
        return startTls;
    }

    protected ClientAuth getClientAuth() {
        return clientAuth;
    }

    public IdentityCipherSuiteFilter getIdentityCipherSuiteFilter() {
        return identityCipherSuiteFilter;
    }
}
