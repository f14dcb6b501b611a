package com.garletia.agent.certificate;

import static java.lang.System.out;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Both methods write the request body before returning, so the request has already been sent.
 * Callers read the status and response from the returned connection.
 */
public final class ConnectionsUtil {
  private static final String TLS_VERSION = "TLSv1.2";
  private static final String AUTHENTICATION_HEADER_FORMAT = "Bearer %s";

  private ConnectionsUtil() {}

  /**
   * Opens the connection to the Hybrid Console to request a new certificate.
   *
   * @param url the URL of the Hybrid Console.
   * @param token the bearer token to authenticate with the Hybrid Console.
   * @param certificateRenewalRequest the request to ask for a new certificate.
   * @param proxy a proxy to be used in the connection, it can be null.
   * @param isFipsEnabled a flag representing whether FIPS-compliance is activated.
   * @return the HTTP connection to the Hybrid Console.
   * @throws IOException if there are issues opening the connection or there are issues on the
   *         server side.
   * @throws KeyManagementException if there is an issue creating the SSL context.
   * @throws NoSuchAlgorithmException if there is an issue creating the SSL context.
   */
  public static HttpURLConnection openHybridConsoleConnection(URL url,
                                                              String token,
                                                              CertificateRenewalRequest certificateRenewalRequest,
                                                              Proxy proxy,
                                                              boolean isFipsEnabled)
      throws IOException, KeyManagementException, NoSuchAlgorithmException {
    out.println("INFO: Connecting to Runtime Manager to request a new certificate.");

    HttpURLConnection con;
    if (proxy != null) {
      con = (HttpURLConnection) url.openConnection(proxy);
    } else {
      con = (HttpURLConnection) url.openConnection();
    }

    if (con instanceof HttpsURLConnection) {
      // Applied only to https URLs. Null arguments give the JVM's default key managers, trust
      // managers and randomness, with the protocol set to TLSv1.2.
      SSLContext sc = SSLContext.getInstance(TLS_VERSION);
      sc.init(null, null, null);
      ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
    }

    // The method and headers must be set before getOutputStream, which connects. setDoOutput must
    // also come first, or getOutputStream throws.
    con.setRequestMethod("PUT");
    con.setRequestProperty("Content-Type", "application/json");
    con.setRequestProperty("Authorization", String.format(AUTHENTICATION_HEADER_FORMAT, token));

    con.setDoOutput(true);
    try (
        DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
      // writeBytes sends only the low byte of each char. The JSON body therefore has to stay
      // ASCII, which PEM text is.
      wr.writeBytes(new Gson().toJson(certificateRenewalRequest));
      wr.flush();
    }
    return con;
  }

  /**
   * Opens the connection to the Core Service to extract an authentication token using a username
   * and password.
   *
   * @param url the Core Services URL.
   * @param body the body of the request, normally it contains a username and password.
   * @param proxy a proxy to be used in the connection, it can be null.
   * @return the HTTP connection to the Core Services.
   * @throws IOException if there are issues opening the connection or there are issues on the
   *         server side.
   * @throws KeyManagementException if there is an issue creating the SSL context.
   * @throws NoSuchAlgorithmException if there is an issue creating the SSL context.
   */
  public static HttpURLConnection openCoreServiceConnection(URL url,
                                                            String body,
                                                            Proxy proxy)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    out.println("INFO: Connecting to Core Services to extract authentication token.");

    HttpURLConnection con;
    if (proxy != null) {
      con = (HttpURLConnection) url.openConnection(proxy);
    } else {
      con = (HttpURLConnection) url.openConnection();
    }

    if (con instanceof HttpsURLConnection) {
      SSLContext sc = SSLContext.getInstance(TLS_VERSION);
      sc.init(null, null, null);
      ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
    }

    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    con.setRequestProperty("Accept", "application/json");

    con.setDoOutput(true);
    try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
      // The URL-encoded form body is ASCII, so writing one byte per char is enough.
      wr.writeBytes(body);
      wr.flush();
    }
    return con;
  }
}
