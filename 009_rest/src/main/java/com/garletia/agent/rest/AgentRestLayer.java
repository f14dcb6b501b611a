package com.garletia.agent.rest;

import com.garletia.agent.jackson.AllowUnknownPropertiesContextResolver;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.DispatcherType;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Application;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.internal.MessageBodyFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * This class contains the base implementation of the Agent REST API layer
 * It builds a Jersey servlet for serving the API, and has all the supporting logic for it to build a properly secured
 * SSL context when needed
 */
public class AgentRestLayer {

  /**
   * Servlet mapping used when setRootPath was not called before initialise.
   */
  private static final String MULE_ROOT = "/mule/*";

  private static final Logger LOGGER = LogManager.getLogger(AgentRestLayer.class);

  private Connector connector;
  private Server server;
  private Client client;
  private String rootPath;
  private String host;
  private int port;
  private RestCertificate security;
  private RestRequester restRequester = new RestRequester();
  private ServletContainer servletContainer;

  /**
   * A null security means a plain HTTP connector and an outbound client with no SSL context.
   */
  public AgentRestLayer(String host, int port, RestCertificate security) {
    this.host = host;
    this.port = port;
    this.security = security;
  }

  /**
   * This method will take a {@link Request} and transform it in a REST call
   * 
   * @param message is the {@link Request} that is going to be transformed into a REST call
   * @return the {@link Response} returned
   * @throws IOException if there is a problem with the communication
   */
  public Response send(Request message) throws IOException {
    // Needs start (for the client) and initialise (for the servlet container) to have run first.
    return restRequester.request(message, client, getMessageBodyFactory());
  }

  /**
   * This method will initialise and configure for the API layer
   * 
   * @param restListeners the resources to be served by the API
   * @param loggingEnabled if the logging filter for the API is going to be activated
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws KeyStoreException
   * @throws IOException
   * @throws UnrecoverableKeyException
   * @throws KeyManagementException
   */
  public void initialise(List<Object> restListeners, boolean loggingEnabled) throws CertificateException,
      NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
    // Set before the Server is created so Jetty's logging picks up the level.
    System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
    server = new Server();
    // The connector is bound to the server, so the server must exist first.
    connector = createConnector();
    WebAppContext context = new WebAppContext();

    // initialize Jersey container
    ResourceConfig resourceConfig = ResourceConfig.forApplication(new Application() {

      @Override
      public Set<Object> getSingletons() {
        // Listener instances are served as singletons; entries equal to each other collapse into
        // one.
        return new HashSet<Object>(restListeners);
      }
    });
    resourceConfig.packages("org.glassfish.jersey.examples.multipart");
    resourceConfig.register(AllowUnknownPropertiesContextResolver.class);
    resourceConfig.register(MultiPartFeature.class);
    this.servletContainer = new ServletContainer(resourceConfig);
    ServletHolder servletHolder = new ServletHolder(servletContainer);
    // A custom root path only applies if set before this call.
    context.addServlet(servletHolder, rootPath == null ? MULE_ROOT : rootPath);

    context.setResourceBase(".");
    context.setContextPath("/");
    // Turns off directory listings from the default servlet.
    context.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
    context.setInitParameter("jersey.config.server.provider.classnames",
                             "org.glassfish.jersey.filter.LoggingFilter;org.glassfish.jersey.media.multipart.MultiPartFeature");
    // Classes from the parent class loader win over those of the web context.
    context.setParentLoaderPriority(true);

    // Filters run in the order they are added, so authorization is checked before anything is
    // logged, on every dispatch type.
    context.addFilter(AuthorizationFilter.class, "/*", EnumSet.allOf(DispatcherType.class));
    if (loggingEnabled) {
      context.addFilter(RequestLoggingFilter.class, "/*", EnumSet.allOf(DispatcherType.class));
    }
    server.setHandler(context);
  }

  /**
   * This will enable the listening
   * 
   * @throws Exception This can throw pretty much all exceptions since it depends on the underlying implementation
   */
  public void enable() throws Exception {
    // Listening only begins here; initialise and start alone do not accept connections.
    server.addConnector(connector);
    connector.start();
  }

  protected void loadKeyStore(KeyStore jks, String keyStorePassword, File keyStoreFile) throws IOException,
      NoSuchAlgorithmException, CertificateException {
    // A null password loads the store without checking its integrity.
    try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
      jks.load(keyStoreStream, keyStorePassword == null ? null : keyStorePassword.toCharArray());
    }
  }

  ServerConnector createConnector() throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
      IOException, UnrecoverableKeyException, KeyManagementException {
    if (security == null) {
      LOGGER.warn("REST Agent transport is starting with no security");
      ServerConnector serverConnector = new ServerConnector(server);
      serverConnector.setPort(port);
      serverConnector.setHost(host);
      return serverConnector;
    }

    SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
    // The server uses the same key and trust material as the outbound client, and every peer must
    // present a certificate the trust managers accept.
    sslContextFactory.setSslContext(buildClientSSLContext());
    sslContextFactory.setNeedClientAuth(true);
    ServerConnector serverConnector = new ServerConnector(server, sslContextFactory);
    serverConnector.setPort(port);
    serverConnector.setHost(host);

    return serverConnector;
  }

  /**
   * Start the server reference
   * 
   * @throws Exception This can throw pretty much all exceptions since it depends on the underlying implementation
   */
  public void start() throws Exception {
    // The client is built after the server so a failed server start leaves no client behind.
    server.start();
    startClient();
  }

  /**
   * Stops the client, the server, the servlet container and the connector, ignoring any failure
   * 
   * @throws Exception This can throw pretty much all exceptions since it depends on the underlying implementation
   */
  public void stop() throws Exception {
    // Each step is null-guarded and runs silently, so this can be called before initialise or
    // start, and one failing step does not skip the rest.
    if (client != null)
      doSilently(() -> client.close());
    if (server != null)
      doSilently(() -> server.stop());
    if (servletContainer != null)
      doSilently(() -> servletContainer.destroy());
    if (connector != null) {
      doSilently(() -> connector.stop());
      doSilently(() -> connector.shutdown());
    }
  }

  /**
   * Failures are dropped and only logged at debug level.
   */
  private void doSilently(CheckedTask task) {
    try {
      task.run();
    } catch (Exception e) {
      if (LOGGER.isDebugEnabled())
        LOGGER.debug(e);
    }
  }

  /**
   * On any failure the client stays null and only an error is logged; later send calls then fail
   * with a NullPointerException.
   */
  protected void startClient() {
    if (security != null)
      try {
        SSLContext ctx = buildClientSSLContext();
        client =
            ClientBuilder.newBuilder().register(JacksonFeature.class).sslContext(ctx)
                .property("jersey.config.client.suppressHttpComplianceValidation", "true")
                .property("jersey.config.client.httpUrlConnection.setMethodWorkaround", "true").build();
      } catch (Exception e) {
        LOGGER.error("Could not start the REST client to connect to callback");
      }
    else {
      try {
        client =
            ClientBuilder.newBuilder().register(JacksonFeature.class)
                .property("jersey.config.client.suppressHttpComplianceValidation", "true")
                .property("jersey.config.client.httpUrlConnection.setMethodWorkaround", "true").build();
      } catch (Exception e) {
        LOGGER.error("Could not start the REST client to connect to callback");
      }
    }
  }

  public void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  public MessageBodyFactory getMessageBodyFactory() {
    // A new factory on every call, built from the Jersey application's injection manager; needs
    // initialise to have run.
    MessageBodyFactory bodyFactory = new MessageBodyFactory(null);
    bodyFactory.initialize(servletContainer.getApplicationHandler().getInjectionManager());
    return bodyFactory;
  }

  private KeyStore buildTruststore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
      CertificateException {
    KeyStore truststore = null;
    // With no truststore this returns null, and a null trust manager array makes SSLContext fall
    // back to the JVM default trust.
    if (security.getTrustStore().isPresent()) {
      File truststoreFile = security.getTrustStore().get();
      truststore = KeyStore.getInstance(security.getTrustStoreType());
      try (FileInputStream trustStoreStream = new FileInputStream(truststoreFile)) {
        truststore.load(trustStoreStream, security.getTrustStorePassword());
      } catch (NullPointerException | FileNotFoundException e) {
        LOGGER.error("Error building the trust store: {}", e.getMessage());
        throw new CertificateException(e);
      }

      LOGGER.info("Truststore for Agent API REST is {}", truststoreFile.toPath().toAbsolutePath());
    } else {
      LOGGER.info("Truststore for Agent API REST is JVM");
    }
    return truststore;
  }

  private TrustManager[] buildTrustManagers() throws KeyStoreException, IOException, NoSuchAlgorithmException,
      CertificateException {
    KeyStore truststore = buildTruststore();
    if (truststore == null)
      return null;

    TrustManagerFactory trustManagerFactory =
        TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(truststore);
    return trustManagerFactory.getTrustManagers();
  }

  private KeyStore buildKeystore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
      CertificateException {
    if (security == null)
      return null;
    KeyStore keystore = KeyStore.getInstance(security.getKeyStoreType());
    File keyStoreFile = new File(security.getKeyStorePath());
    try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
      keystore.load(keyStoreStream, security.getKeyStorePassword());
    }
    return keystore;
  }

  private SSLContext buildClientSSLContext() throws KeyStoreException, IOException, NoSuchAlgorithmException,
      CertificateException, UnrecoverableKeyException, KeyManagementException {
    KeyStore keystore = buildKeystore();
    // The protocol is fixed to TLSv1.2 for both the server connector and the client.
    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
    // Only reached with security set, so buildKeystore never returns null here.
    String keyPassword = security.getKeyPassword();

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keystore, keyPassword == null ? null : keyPassword.toCharArray());

    sslContext.init(keyManagerFactory.getKeyManagers(), buildTrustManagers(), new SecureRandom());

    return sslContext;
  }

  @FunctionalInterface
  interface CheckedTask {

    void run() throws Exception;
  }

}
