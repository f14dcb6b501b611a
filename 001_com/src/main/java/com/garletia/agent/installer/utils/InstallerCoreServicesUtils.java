/*
 * Fetches an organization's client credentials from the core services API in two authenticated GET
 * requests. The first goes to the organization endpoint and yields its clientId; the second goes
 * to that organization's endpoint for that client and yields the client secret. Both requests
 * share one client, built from the proxy settings, which is passed through the TLS setup again for
 * each URL. Both requests send the first 36 characters of the token as a Bearer token. Each
 * response goes to a helper that parses the JSON on status 200 and otherwise prints a message and
 * throws, so any failure ends the whole lookup.
 */
package com.garletia.agent.installer.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.garletia.agent.installer.EnvironmentInfo;
import com.garletia.agent.installer.ProxyInfo;
import com.garletia.agent.installer.ProxyKerberosInfo;
import com.garletia.agent.installer.coreservices.Credentials;

import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

public class InstallerCoreServicesUtils
{
    /**
     * Only this many leading characters of the supplied token are sent; a token shorter than 36
     * characters makes substring throw StringIndexOutOfBoundsException.
     */
    private static final int CS_TOKEN_LENGTH = 36;

    /**
     * Shared Gson instance that both helpers use to parse response bodies as generic JSON trees.
     */
    private static Gson GSON = new Gson();

    public static Credentials getCoreServicesUserInformation(EnvironmentInfo environmentInfo, ProxyInfo proxyInfo,
                                                             ProxyKerberosInfo proxyKerberosInfo, String userAgent,
                                                             String token, String orgId) throws Exception
    {
        // The token is cut before orgId is checked, so a short token fails even when orgId is also
        // blank.
        String csToken = token.substring(0, CS_TOKEN_LENGTH);

        // 1. get Org information
        if (StringUtils.isBlank(orgId))
        {
            // A blank id covers null, empty and whitespace-only values, and it is rejected before
            // any network call is made.
            throw new RuntimeException("Cannot retrieve organization information from Anypoint Platform. " + "OrganizationId is not valid: " + orgId);
        }


        // Built once and reused for both calls; only the TLS layer is reapplied for each URL.
        OkHttpClient httpClient = HTTPSUtilsInstaller.buildHTTPClient(proxyInfo, proxyKerberosInfo);

        URL url = new URL(environmentInfo.getCoreServicesUri() + "/api/organizations/" + orgId);
        // For an http URL the client comes back unchanged; otherwise it becomes a TLSv1.2 copy,
        // which is also the starting client for the second request.
        httpClient = HTTPSUtilsInstaller.configureTLSIfSecureURL(httpClient, url, environmentInfo.isOnPrem());
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept-Language", "en-US,en;q=0.5")
                .header("Content-Type", "application/json")
                .header("Authorization", String.format("Bearer %s", csToken))
                .get();

        // execute blocks until the response arrives, and the helper then either reads its body or
        // closes it before throwing.
        Response response = httpClient.newCall(requestBuilder.build()).execute();
        String clientId = getClientIdFromResponse(response);

        // 2. get Client Secret
        url = new URL(String.format("%s/api/organizations/%s/clients/%s", environmentInfo.getCoreServicesUri(), orgId, clientId));
        // The clientId from the first response goes into the path, so orgId o1 and clientId c1
        // give .../api/organizations/o1/clients/c1.
        httpClient = HTTPSUtilsInstaller.configureTLSIfSecureURL(httpClient, url, environmentInfo.isOnPrem());

        requestBuilder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept-Language", "en-US,en;q=0.5")
                .header("Content-Type", "application/json")
                .header("Authorization", String.format("Bearer %s", csToken))
                .get();

        response = httpClient.newCall(requestBuilder.build()).execute();
        String clientSecret = getClientSecretFromResponse(response);
        // The credentials pair the already validated orgId with the two values fetched above.
        return new Credentials((orgId), clientId, clientSecret);
    }


    /**
     * Returns the client secret from the response, or prints an error message and throws.
     */
    private static String getClientSecretFromResponse(Response response) throws IOException
    {
        String responseBody = null;
        // Only status 200 counts as success. The body is read as a string and the client_secret
        // member of its top-level JSON object is returned.
        if (response.code() == javax.ws.rs.core.Response.Status.OK.getStatusCode())
        {
            responseBody = response.body().string();
            if (responseBody != null)
            {
                // A body that is not a JSON object, or one without client_secret, makes Gson or
                // the missing member throw instead of reaching the RuntimeException below.
                return GSON.fromJson(responseBody, JsonElement.class).getAsJsonObject().get("client_secret").getAsString();
            }
            else
            {
                throw new RuntimeException("Cannot get Client Secret information from Organization");
            }
        }
        // A 401 prints a message about the token; any other status prints the code, so a 403
        // prints the generic error followed by 403.
        if (response.code() == javax.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode())
        {
            System.out.printf("%nThe token provided is not valid %n");
        }
        else
        {
            System.out.printf("%nAn error occurred while getting user information: " + response.code() + "%n");
        }
        // Failure paths close the response before throwing, which releases its connection.
        response.close();
        throw new RuntimeException("Cannot get Client Secret information from Organization");
    }

    /**
     * Returns the clientId from the response, or prints an error message and throws.
     */
    private static String getClientIdFromResponse(Response response) throws IOException
    {
        String responseBody = null;
        // Same flow as getClientSecretFromResponse, except that it reads the clientId member and
        // reports failures as user and organization information errors.
        if (response.code() == javax.ws.rs.core.Response.Status.OK.getStatusCode())
        {
            responseBody = response.body().string();
            if (responseBody != null)
            {
                return GSON.fromJson(responseBody, JsonElement.class).getAsJsonObject().get("clientId").getAsString();
            }
            else
            {
                throw new RuntimeException("Cannot get Client ID information from Organization");
            }
        }
        if (response.code() == javax.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode())
        {
            System.out.printf("%nThe token provided is not valid %n");
        }
        else
        {
            System.out.printf("%nAn error occurred while getting user and organization information: " + response.code() + "%n");
        }

        response.close();
        // The thrown message carries no status; the status code appears only in the printed line
        // above.
        throw new RuntimeException("Cannot get Client ID information from Organization");
    }

}
