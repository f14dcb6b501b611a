/*
 * Registers a server with the hybrid console by POSTing a JSON body to the servers endpoint and
 * turning the reply into a RegistrationResponse. Callers build the request with create and the
 * with methods, then call post. Post opens a connection through openConnection, which sets the
 * headers and writes the body, then checks the status with validateStatusCode. A 406 reply makes
 * post send the same body again without the JSON Accept header, and read the result from response
 * headers and the raw body instead of JSON. Rejected codes surface as IllegalArgumentException,
 * with the server's text extracted by parseErrorMessage.
 */
package com.garletia.agent.installer.request;

import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.garletia.agent.installer.response.RegistrationResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

public class HybridRegistrationRequest {
    private static final String ANYPNT_ENVIRONMENT_HEADER = "X-ANYPNT-ENV-ID";
    private static final String ANYPNT_ORGANIZATION_HEADER = "X-ANYPNT-ORG-ID";


    private String consoleUri;
    private String authorizationToken;
    private RegistrationRequestBody registrationRequest;
    private String agentVersion;
    private Proxy proxy;
    private Authenticator authenticator;
    /**
     * One shared instance serializes the request body and parses both the success reply and error
     * bodies.
     */
    private static Gson GSON = new Gson();

    private HybridRegistrationRequest(String consoleUri, String authorizationToken) {
        this.consoleUri = consoleUri;
        this.authorizationToken = authorizationToken;
    }

    /**
     * consoleUri is used as a plain prefix: post appends "/servers", so a base of "base/api"
     * becomes "base/api/servers".
     */
    public static HybridRegistrationRequest create(String consoleUri, String authorizationToken) {
        return new HybridRegistrationRequest(consoleUri, authorizationToken);
    }

    public HybridRegistrationRequest withRegistrationRequest(RegistrationRequestBody registrationRequest) {
        this.registrationRequest = registrationRequest;
        return this;
    }

    /**
     * This value is sent as the User-Agent header on every attempt.
     */
    public HybridRegistrationRequest withAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
        return this;
    }

    /**
     * A null proxy makes openConnection use a direct connection.
     */
    public HybridRegistrationRequest withProxy(Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    /**
     * When set, it is installed as the JVM-wide default authenticator on each connection, so it
     * also affects other connections in the process.
     */
    public HybridRegistrationRequest withAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
        return this;
    }

    /**
     * A consoleUri that is not a valid URL fails here with MalformedURLException, which is an
     * IOException, before any request is sent.
     */
    public RegistrationResponse post() throws IOException, NoSuchAlgorithmException, KeyManagementException, IllegalArgumentException {
        URL url = new URL(String.format("%s/%s", consoleUri, "servers"));

        HttpURLConnection con = openConnection(
            proxy,
            url,
            authenticator,
            authorizationToken,
            agentVersion,
            registrationRequest,
            Boolean.FALSE);

        System.out.println(String.format("%nSending Sign request to Anypoint Management Center "));
        // validateStatusCode throws for every code except 200 and 406, so execution continues only
        // with one of those two.
        int responseCode = validateStatusCode(con);

        // Hybrid request has failed with legacy registration call.
        if (responseCode == NOT_ACCEPTABLE.getStatusCode()) {
            // Performing second request with legacy registration parsing
            con = openConnection(
                proxy,
                url,
                authenticator,
                authorizationToken,
                agentVersion,
                registrationRequest,
                Boolean.TRUE);
            // The retry goes through the same check, so a 401, 409 or other error code on the
            // second attempt throws here as well.
            validateStatusCode(con);

            // Legacy registration retrieve certicate, envId and orgId as header parm, response body contains agent certificate.
            final RegistrationResponse registrationResponse = new RegistrationResponse();
            registrationResponse.setEnvId(con.getHeaderField(ANYPNT_ENVIRONMENT_HEADER));
            registrationResponse.setOrgId(con.getHeaderField(ANYPNT_ORGANIZATION_HEADER));
            // The body stream is stored without being read or copied; whoever takes it from the
            // response reads the certificate and must close it.
            registrationResponse.setCertificateIS(con.getInputStream());
            registrationResponse.setLegacyRegistration(Boolean.TRUE);
            return registrationResponse;
        }

        // On the 200 path the body is JSON. Gson builds the object through its no-arg constructor,
        // so legacyRegistration stays false and environmentUrls keeps its default unless the JSON
        // supplies them.
        String content = IOUtils.toString(con.getInputStream(), "UTF-8");
        return GSON.fromJson(content, RegistrationResponse.class);
    }

    /**
     * Each call opens a new connection and has already sent the full body by the time it returns;
     * the status is read afterwards by validateStatusCode.
     */
    private static HttpURLConnection openConnection(Proxy proxy, URL url, Authenticator authenticator, String token, String installerUserAgent,
                                                    RegistrationRequestBody registrationRequestBody, Boolean isLegacyRegistration) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        HttpURLConnection con;
        if (proxy != null) {
            con = (HttpURLConnection) url.openConnection(proxy);
        } else {
            con = (HttpURLConnection) url.openConnection();
        }

        if (authenticator != null) {
            // Authenticator.setDefault changes process-wide state, not just this connection.
            Authenticator.setDefault(authenticator);
        }

        if (con instanceof HttpsURLConnection) {
            // Init with nulls uses the default key managers, trust managers and random source, so
            // only the protocol version is pinned to TLS 1.2.
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, null);
            ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
        }

        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", installerUserAgent);
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", String.format("Bearer %s", token));

        // The Accept header is the only difference between the first attempt and the legacy retry.
        if (!isLegacyRegistration) {
            con.setRequestProperty("Accept", "application/json");
        }

        // Send post request
        con.setDoOutput(true);
        // With doOutput set, getOutputStream turns the call into one with a body. Closing the
        // stream before returning ensures the body is complete before getResponseCode is called.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        // The JSON body is encoded as UTF-8.
        wr.write(GSON.toJson(registrationRequestBody).getBytes(StandardCharsets.UTF_8));
        wr.flush();
        wr.close();

        return con;
    }

    /**
     * Performs validation of status code.
     */
    private static int validateStatusCode(HttpURLConnection con) throws IOException, IllegalArgumentException {
        // getResponseCode waits for the server's reply to the request written in openConnection.
        int responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            System.out.println(String.format("%nMule Agent configured successfully"));
        } else if (responseCode == UNAUTHORIZED.getStatusCode()) {
            throw new IllegalArgumentException("Could not authenticate with the provided token");
        } else if (responseCode == CONFLICT.getStatusCode()) {
            throw new IllegalArgumentException("The server name is already registered for this organization. Please register again using a different server name.");
        } else if (responseCode == NOT_ACCEPTABLE.getStatusCode()) {
            System.out.println(String.format("%nDetected Legacy Registration with Hybrid. Retrying request."));
        } else {
            // The error stream can be null when the reply has no body; parseErrorMessage treats
            // that as empty content.
            String message = parseErrorMessage(con.getErrorStream());
            throw new IllegalArgumentException(
                String.format("The hybrid console returned error code %s: %s", responseCode, message));
        }
        return responseCode;
    }

    /**
     * Return error message and retrieve message key from Hybrid
     */
    private static String parseErrorMessage(InputStream is) {
        // Returns "" if reading or parsing the body fails, and "Missing response message" if there
        // is no "message" key.
        final String MESSAGE_KEY = "message";
        // Starts empty so that a read or parse failure, which the catch below swallows, still
        // returns a non-null string.
        String message = "";
        try {
            final String content = is == null ? "" : IOUtils.toString(is, "UTF-8");
            // For empty content Gson returns null, so a missing error body ends up as "Missing
            // response message".
            final Map<String, String> response = GSON.fromJson(content, Map.class);
            if (response != null && response.containsKey(MESSAGE_KEY)) {
                message = response.get(MESSAGE_KEY);
            } else {
                message = "Missing response message";
            }
        } catch (IOException | JsonParseException e) {
            // Ignore exception
        }
        return message;
    }

}
