package com.garletia.platform.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Stands in for the Anypoint-like platform that the setup program (AgentInstaller) and the
 * certificate renewer (AgentCertificateRenewer) talk to; no real platform can be reached here.
 * It listens on loopback only:
 * <ul>
 * <li>HTTP on the given port (47800 by default, the port that src/main/resources/*.properties
 * name): the console under /hybrid/api/v1 (registration POST servers, certificate renewal PUT
 * servers/{id}) and the core services under /accounts (POST login, GET api/organizations/{org}
 * and GET api/organizations/{org}/clients/{clientId}).</li>
 * <li>HTTPS with mutual TLS on the next port: the authentication proxy (POST mule/servers for an
 * update, PUT mule/servers for a certificate renewal). Clients must show a certificate that this
 * stand-in signed for a registered server.</li>
 * </ul>
 * Its certificate authority is the root that the setup program ships (onPrem-root.pem, also in
 * standin-truststore.jks); the CA's private key is below. One organization, one environment and
 * one user exist; the registration token is "&lt;access token&gt;---&lt;environment id&gt;".
 * In legacy mode, registration answers 406 to a JSON request and, without Accept, gives the
 * certificate as the body with the organization and environment in headers, as old consoles do.
 * All state (servers, tokens, client credentials) is kept in memory.
 *
 * Run: java -cp agent-setup.jar com.garletia.platform.standin.PlatformStandIn [port] [--legacy]
 */
public class PlatformStandIn implements AutoCloseable {

  public static final int DEFAULT_PORT = 47800;
  public static final String CONSOLE_PATH = "/hybrid/api/v1";
  public static final String CORE_SERVICES_PATH = "/accounts";
  public static final String ROOT_CERTIFICATE_RESOURCE = "onPrem-root.pem";

  /** The private key of the CA whose certificate is onPrem-root.pem. */
  private static final String CA_PRIVATE_KEY = """
      -----BEGIN PRIVATE KEY-----
      MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCcg1SDSBHS7HtG
      csv3LtVoN9CTYeXv7fzsBdA71joRQo36zrhCUYzJ/M6qqYHr7dNAP6tVqKs7ha4g
      TO2TJSiafnm4a9GDSVO4N3R5evVEC1LsiuuzC8bKd+cRqFAWpejCOSSFqkRxG6lX
      r6+mN+Zk+e45LF3KDtF2WrGTcRN7MurYdKzFW2WsHdpV4NRx0JkmmCC6SdgE9apZ
      NxF54UC3san9ULxj6p94ROJ/rLRaoe3xuYQIMrae/lOkAKI2dPg0wgqv1DMnRYDC
      ikDdZMCwkR+LD0ZaUu3wvZzVcfxA0276fYuv20ZY6nAk8O3A4RSfir9Xj/bwBzwE
      L9rLtGg/AgMBAAECggEAS9F06cnKVJ6ZUzW+J8Zou/05zYOhszpbCO0CBFKRO5Y9
      mC925C2EIb8VUGgf124UpW2SbsLv/DwUb3JErkDUbA7zoQqd6lbltvoqMsUFNkq0
      B4F+j3QXfzJZXdzmuynw2NF8p0GluRM41BD36nHu6qCGLe0XnA/UmVxy5GVlFgsA
      zDMWAi0m9W6arIm0aR8VODut+BJAfXHP8uy9egrlwKPro0kiDW0d5ovqyPVTnI3i
      xjMft1gUdSZoP2q4k/I3Vc/G8qQHfWqx70iYwzFj1A/et11kID9niatSq4Hy+Sxl
      Rv5GRhRtR2EOM1ENay9TL7MdC+wqCPSXicWze0zH6QKBgQDQ1wCOIzp1Gi5GdXPU
      gFTReDOGrQRSj4XJfm0ZtjcYGXXk4pUnmZ+PM3am416RjQ70KYBvivUx1vdVBuKH
      AkrN02SORtyvmWHGyrg2FTHOV3yg2yhoORVPVwhYbM4v4ydGhj0dUgI7htHraCr8
      ttScvfdLLZzdq3gR4+XC9xuHRwKBgQC/21JW5jFEebdbcC1SXO94W1WbFwwD28lE
      vrSxV6Y9zAJg/SINEiF17fxqI4HU0AV+ITbHTvgFFoL+a/ATOTTFXv9iqNS58aCH
      hrUrgHvhyzHlinMO1kn+sa6vP8fNdBk3BqaDtUnF3buhAF5Zq8RNzADc9FY9yHFf
      oBeKSBMDSQKBgQCa5n5Q7yxS42JjfIa3naBL5l5BjF9iZXYUaCPAKHlg9LGPXcjI
      IJhK/R8K1ia0yu3GiGntUiJgH1RAyuSGw1p8pEk3hrP1w0zUyFQuOTZCGH4mSagE
      9iIqQSG9hKbCujfNhZAbCVMCmBNoClGoNGwq/nRIXMK3YJGko2cuX18ZzQKBgQCs
      8IMZR+hTJDBOoSCJZLKL2DCjWzP+amjTqd/xF+QHQlVGngbKp3Q3/G0SM619aoH4
      /vGE2T8iPveXZS6D9YYG/6nPggY3EoI0iA3ZB7kjgGka0yEB19HdXsbqu+Bb53Iv
      MrR4drroPAY8i7uAsx+BTQneIfV3Pa5Ml1+Ay5Uv2QKBgEJBZZrrRiLowEpxMyti
      9eYxGBMjyDSSB6bfkoVu0Lov86Mf9VBEjjPxEAaxWQYI78whu3u0SfmmH5ut2z7w
      q25p7I2KJAB8LMs+aFQ3Ixt1fz6pchxSn5W5vKrL2JYvDcvlMtMmUf/Gsakmm4+n
      0OP0hmkQbflGpfVE2kC06Edq
      -----END PRIVATE KEY-----
      """;

  private static final Gson GSON = new Gson();

  private final int port;
  private final boolean legacy;
  private final String organizationId = UUID.randomUUID().toString();
  private final String environmentId = UUID.randomUUID().toString();
  private final String clientId = UUID.randomUUID().toString().replace("-", "");
  private final String clientSecret = UUID.randomUUID().toString().replace("-", "");
  private final String registrationAccessToken = UUID.randomUUID().toString();
  private final String username = "admin";
  private final String password = UUID.randomUUID().toString().substring(0, 8);
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
  private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
  private final AtomicLong serverIds = new AtomicLong(1000);
  private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());

  private final X509Certificate caCertificate;
  private final PrivateKey caKey;
  private HttpServer http;
  private HttpsServer https;
  private ConsoleStandIn console;

  /** A registered server: its name and the certificate it was last given. */
  public static final class RegisteredServer {
    private final String id;
    private final String name;
    private volatile X509Certificate certificate;

    RegisteredServer(String id, String name, X509Certificate certificate) {
      this.id = id;
      this.name = name;
      this.certificate = certificate;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public X509Certificate getCertificate() {
      return certificate;
    }
  }

  public PlatformStandIn(int port, boolean legacy) throws Exception {
    this.port = port;
    this.legacy = legacy;
    this.accessTokens.add(registrationAccessToken);
    try (InputStream root = PlatformStandIn.class.getClassLoader().getResourceAsStream(ROOT_CERTIFICATE_RESOURCE)) {
      if (root == null) {
        throw new IllegalStateException("The root certificate " + ROOT_CERTIFICATE_RESOURCE + " is not on the classpath");
      }
      this.caCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(root);
    }
    String base64 = CA_PRIVATE_KEY.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    this.caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
  }

  public static void main(String[] args) throws Exception {
    int port = DEFAULT_PORT;
    boolean legacy = false;
    for (String arg : args) {
      if ("--legacy".equals(arg)) {
        legacy = true;
      } else {
        port = Integer.parseInt(arg);
      }
    }
    PlatformStandIn standIn = new PlatformStandIn(port, legacy).start();
    System.out.println("Platform stand-in listening on " + standIn.consoleUri() + " and " + standIn.authProxyUri()
        + (legacy ? " (legacy registration)" : ""));
    System.out.println("Registration token: " + standIn.registrationToken());
    System.out.println("User: " + standIn.getUsername() + " / " + standIn.getPassword());
  }

  public PlatformStandIn start() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
    http.createContext(CONSOLE_PATH + "/servers", this::console);
    http.createContext(CORE_SERVICES_PATH + "/", this::coreServices);
    http.start();

    https = HttpsServer.create(new InetSocketAddress(loopback, port + 1), 0);
    SSLContext sslContext = authProxySslContext();
    https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
      @Override
      public void configure(HttpsParameters params) {
        SSLParameters parameters = sslContext.getDefaultSSLParameters();
        parameters.setNeedClientAuth(true);
        params.setSSLParameters(parameters);
      }
    });
    https.createContext("/mule/servers", this::authProxy);
    https.start();
    console = new ConsoleStandIn(port + 2);
    return this;
  }

  /** The console's WebSocket endpoint, whose address the registered servers are given. */
  public ConsoleStandIn getConsole() {
    return console;
  }

  /** The HTTPS server of the authentication proxy, to which other endpoints may be added. */
  public HttpsServer authProxyServer() {
    return https;
  }

  @Override
  public void close() {
    if (http != null) {
      http.stop(0);
    }
    if (https != null) {
      https.stop(0);
    }
    if (console != null) {
      try {
        console.close();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public String consoleUri() {
    return "http://127.0.0.1:" + port + CONSOLE_PATH;
  }

  public String coreServicesUri() {
    return "http://127.0.0.1:" + port + CORE_SERVICES_PATH;
  }

  public String authProxyUri() {
    return "https://127.0.0.1:" + (port + 1);
  }

  public String registrationToken() {
    return registrationAccessToken + "---" + environmentId;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getEnvironmentId() {
    return environmentId;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public X509Certificate getCaCertificate() {
    return caCertificate;
  }

  public Map<String, RegisteredServer> getServers() {
    return servers;
  }

  /** The addresses the platform gives its servers (the WebSocket console URL among them). */
  protected Map<String, String> environmentUrls() {
    Map<String, String> urls = new HashMap<>();
    urls.put("anypointBaseUrl", "http://127.0.0.1:" + port);
    urls.put("coreServicesUrl", coreServicesUri());
    urls.put("analyticsUrl", "http://127.0.0.1:" + port + "/analytics");
    urls.put("authProxyUrl", authProxyUri());
    urls.put("mcmWebsocketUrl", console.getUri());
    return urls;
  }

  // ---------------------------------------------------------------- console

  private void console(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath().substring(CONSOLE_PATH.length());
      String method = exchange.getRequestMethod();
      if ("POST".equals(method) && "/servers".equals(path)) {
        register(exchange);
      } else if ("PUT".equals(method) && path.startsWith("/servers/")) {
        renew(exchange, path.substring("/servers/".length()));
      } else {
        error(exchange, 404, "No such resource: " + method + " " + exchange.getRequestURI().getPath());
      }
    } catch (Exception e) {
      error(exchange, 500, e.toString());
    }
  }

  /** POST servers: signs the request of a new server. */
  private void register(HttpExchange exchange) throws Exception {
    String token = bearer(exchange);
    if (token == null || !accessTokens.contains(token.split("---")[0])) {
      error(exchange, 401, "Invalid registration token");
      return;
    }
    String accept = exchange.getRequestHeaders().getFirst("Accept");
    boolean wantsJson = accept != null && accept.contains("application/json");
    if (legacy && wantsJson) {
      error(exchange, 406, "Not acceptable");
      return;
    }
    JsonObject body = GSON.fromJson(read(exchange), JsonObject.class);
    String name = body != null && body.has("muleLabel") ? body.get("muleLabel").getAsString() : null;
    String csr = body != null && body.has("signatureRequest") ? body.get("signatureRequest").getAsString() : null;
    if (name == null || csr == null) {
      error(exchange, 400, "muleLabel and signatureRequest are required");
      return;
    }
    synchronized (servers) {
      if (servers.values().stream().anyMatch(server -> server.getName().equals(name))) {
        error(exchange, 409, "The server name " + name + " is already registered");
        return;
      }
      String id = String.valueOf(serverIds.incrementAndGet());
      X509Certificate certificate = sign(parseCsr(csr), id);
      servers.put(id, new RegisteredServer(id, name, certificate));
      if (legacy) {
        exchange.getResponseHeaders().add("X-ANYPNT-ORG-ID", organizationId);
        exchange.getResponseHeaders().add("X-ANYPNT-ENV-ID", environmentId);
        send(exchange, 200, "application/x-pem-file", pem(certificate));
        return;
      }
      Map<String, Object> answer = new HashMap<>();
      answer.put("clientId", clientId);
      answer.put("clientSecret", clientSecret);
      answer.put("certificate", pem(certificate));
      answer.put("caCertificate", pem(caCertificate));
      answer.put("environmentUrls", environmentUrls());
      send(exchange, 200, "application/json", GSON.toJson(answer));
    }
  }

  /** PUT servers/{id}: signs the new request of a registered server that shows its certificate. */
  private void renew(HttpExchange exchange, String serverId) throws Exception {
    String token = bearer(exchange);
    if (token == null || !accessTokens.contains(token)) {
      error(exchange, 401, "Invalid token");
      return;
    }
    RegisteredServer server = servers.get(serverId);
    if (server == null) {
      error(exchange, 404, "No server " + serverId);
      return;
    }
    JsonObject body = GSON.fromJson(read(exchange), JsonObject.class);
    X509Certificate current = parseCertificate(body.get("certificate").getAsString());
    if (!current.equals(server.getCertificate())) {
      error(exchange, 403, "The certificate is not the current certificate of server " + serverId);
      return;
    }
    X509Certificate renewed = sign(parseCsr(body.get("certificateSigningRequest").getAsString()), serverId);
    server.certificate = renewed;
    send(exchange, 200, "application/x-pem-file", pem(renewed));
  }

  // ---------------------------------------------------------------- core services

  private void coreServices(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath().substring(CORE_SERVICES_PATH.length());
      String method = exchange.getRequestMethod();
      String organizationPath = "/api/organizations/" + organizationId;
      if ("POST".equals(method) && "/login".equals(path)) {
        login(exchange);
      } else if ("GET".equals(method) && path.startsWith("/api/organizations/")) {
        if (!accessTokens.contains(String.valueOf(bearer(exchange)))) {
          error(exchange, 401, "Invalid token");
        } else if (path.equals(organizationPath)) {
          send(exchange, 200, "application/json", GSON.toJson(Map.of("id", organizationId, "clientId", clientId)));
        } else if (path.equals(organizationPath + "/clients/" + clientId)) {
          send(exchange, 200, "application/json",
              GSON.toJson(Map.of("client_id", clientId, "client_secret", clientSecret)));
        } else {
          error(exchange, 404, "No such organization or client");
        }
      } else {
        error(exchange, 404, "No such resource: " + method + " " + exchange.getRequestURI().getPath());
      }
    } catch (Exception e) {
      error(exchange, 500, e.toString());
    }
  }

  /** POST login (form username, password): a new access token. */
  private void login(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : read(exchange).split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    if (!username.equals(form.get("username")) || !password.equals(form.get("password"))) {
      error(exchange, 401, "Invalid username or password");
      return;
    }
    String token = UUID.randomUUID().toString();
    accessTokens.add(token);
    send(exchange, 200, "application/json", GSON.toJson(Map.of("access_token", token, "token_type", "bearer")));
  }

  // ---------------------------------------------------------------- authentication proxy

  private void authProxy(HttpExchange exchange) throws IOException {
    try (exchange) {
      RegisteredServer server = clientServer((HttpsExchange) exchange);
      if (server == null) {
        error(exchange, 403, "The client certificate is not the one of a registered server");
        return;
      }
      String method = exchange.getRequestMethod();
      if ("POST".equals(method)) {
        // an update of the agent: the credentials, addresses and CA it should now use
        Map<String, Object> answer = new HashMap<>();
        answer.put("clientId", clientId);
        answer.put("clientSecret", clientSecret);
        answer.put("environmentUrls", environmentUrls());
        answer.put("caCertificate", pem(caCertificate));
        read(exchange);
        send(exchange, 200, "application/json", GSON.toJson(answer));
      } else if ("PUT".equals(method)) {
        JsonObject body = GSON.fromJson(read(exchange), JsonObject.class);
        X509Certificate renewed = sign(parseCsr(body.get("certificateSigningRequest").getAsString()), server.getId());
        server.certificate = renewed;
        send(exchange, 200, "application/x-pem-file", pem(renewed));
      } else {
        error(exchange, 405, "Method not allowed");
      }
    } catch (Exception e) {
      error(exchange, 500, e.toString());
    }
  }

  /** The registered server whose current certificate the client showed, or null. */
  private RegisteredServer clientServer(HttpsExchange exchange) throws Exception {
    X509Certificate client;
    try {
      client = (X509Certificate) exchange.getSSLSession().getPeerCertificates()[0];
    } catch (SSLPeerUnverifiedException e) {
      return null;
    }
    String id = commonName(client);
    RegisteredServer server = servers.get(id);
    return server != null && client.equals(server.getCertificate()) ? server : null;
  }

  private SSLContext authProxySslContext() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate,
        BigInteger.valueOf(serials.incrementAndGet()), new Date(System.currentTimeMillis() - 60_000L),
        new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000), new X500Name("CN=127.0.0.1"), keyPair.getPublic())
        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}))
        .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
    X509Certificate serverCertificate = new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));

    char[] secret = UUID.randomUUID().toString().toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("server", keyPair.getPrivate(), secret,
        new java.security.cert.Certificate[] {serverCertificate, caCertificate});
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, secret);

    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("ca", caCertificate);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(trustStore);

    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    return context;
  }

  // ---------------------------------------------------------------- certificates

  private PKCS10CertificationRequest parseCsr(String pem) throws Exception {
    try (PEMParser parser = new PEMParser(new StringReader(pem))) {
      Object object = parser.readObject();
      if (!(object instanceof PKCS10CertificationRequest)) {
        throw new IllegalArgumentException("Not a certificate signing request");
      }
      PKCS10CertificationRequest csr = (PKCS10CertificationRequest) object;
      if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
        throw new IllegalArgumentException("The signing request's signature is not valid");
      }
      return csr;
    }
  }

  /** Issues a client certificate for the server id (its CN) to the key of the request. */
  private X509Certificate sign(PKCS10CertificationRequest csr, String serverId) throws Exception {
    PublicKey key = new JcaPKCS10CertificationRequest(csr).getPublicKey();
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate,
        BigInteger.valueOf(serials.incrementAndGet()), new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000),
        new X500Name("CN=" + serverId + ",OU=" + environmentId + ",O=" + organizationId), key)
        .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
        .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
    return new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
  }

  private static X509Certificate parseCertificate(String pem) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new java.io.ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
  }

  private static String commonName(X509Certificate certificate) throws Exception {
    X500Name subject = new JcaX509CertificateHolder(certificate).getSubject();
    return IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
  }

  private static String pem(Object object) throws IOException {
    StringWriter writer = new StringWriter();
    try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
      pemWriter.writeObject(object);
    }
    return writer.toString();
  }

  // ---------------------------------------------------------------- HTTP helpers

  private static String bearer(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
  }

  private static String read(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static void error(HttpExchange exchange, int status, String message) throws IOException {
    send(exchange, status, "application/json", GSON.toJson(Map.of("message", message)));
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
