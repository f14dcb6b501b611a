/*
 * Runs on a background executor and repeatedly opens a websocket to the server with the async HTTP
 * client until the shared listener reports an open session. Each loop pass sleeps for a delay from
 * a randomized delay provider, then makes one GET upgrade attempt that waits a bounded time. When
 * the proxy configuration enables traffic inspection, the request carries a signed JWT built from
 * the administration service's key, certificate chain and server id. Interruption ends the loop
 * and restores the interrupt flag; any other throwable ends it after logging.
 */
package com.garletia.agent.transport.connections;

import com.google.common.base.Stopwatch;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.transport.WSNextDelayProvider;
import com.garletia.agent.transport.listeners.AsyncHttpWebSocketListener;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import io.jsonwebtoken.Jwts;

import java.net.URI;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.netty.ws.NettyWebSocket;
import org.asynchttpclient.util.HttpConstants;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;

public class AsyncHttpWSConnectionThread implements Runnable {
    private static final Logger LOGGER = LogManager.getLogger(AsyncHttpWSConnectionThread.class);
    /**
     * Seconds that one upgrade attempt waits on its future before it is cancelled and counted as
     * failed.
     */
    private static final Integer TIMEOUT = 15;

//    Range for the maximum delay between connection attempts
    private static final Integer MAX_TOP_DELAY_RANDOM_SECONDS = 360;
    private static final Integer MIN_TOP_DELAY_RANDOM_SECONDS = 240;

    //    Fixed initial delay between connection attempts
    private static final Integer INITIAL_DELAY_MILLISECONDS = 30000;

    //    Delay variance percentage
    private static final Integer VARIANCE_PERCENTAGE_FOR_CONNECTION_DELAYS = 10;

    /**
     * Built per task in the constructor, so each newly submitted task starts with its own delay
     * provider.
     */
    private WSNextDelayProvider wsNextDelayProvider;

    /**
     * Counts attempts within this task only; it feeds log messages and never limits the loop.
     */
    private Integer connectionAttempts = 0;
    private URI serverURI;
    private AsyncHttpClient client;
    private AsyncHttpWebSocketListener webSocketListener;
    private AdministrationService administrationService;
    private ProxyAuthConfiguration proxyAuthConfiguration;

    /**
     * Creates a new instance for connecting as a websocket client to the server.
     *
     * @param client          Websocket Client instance
     * @param webSocketListener   WebSocket listener
     */
    AsyncHttpWSConnectionThread(@NotNull AsyncHttpClient client, @NotNull AsyncHttpWebSocketListener webSocketListener, URI serverURI, AdministrationService administrationService, ProxyAuthConfiguration proxyAuthConfiguration) {
        this.client = client;
        this.webSocketListener = webSocketListener;
        this.serverURI = serverURI;
        this.administrationService = administrationService;
        this.proxyAuthConfiguration = proxyAuthConfiguration;

        // The builder receives these bounds and the variance; how they combine into each delay is
        // decided by the provider.
        this.wsNextDelayProvider = new WSNextDelayProvider.WSNextDelayProviderBuilder()
                .maxBetween(MIN_TOP_DELAY_RANDOM_SECONDS,MAX_TOP_DELAY_RANDOM_SECONDS)
                .withFixedInitialDelay(INITIAL_DELAY_MILLISECONDS)
                .withVariancePercentage(VARIANCE_PERCENTAGE_FOR_CONNECTION_DELAYS)
                .build();

    }

    /**
     * Runs asynchronous connection logic.
     */
    @Override
    public void run() {
        try {
            LOGGER.info("Initializing Mule Agent WebSocket connection");
            // Checked before every attempt, so a session already open when the task starts means
            // no attempt is made; the listener's state, not doConnect's outcome, decides when to
            // stop.
            while (!isConnected()) {
                connectionAttempts++;
                Stopwatch sw = Stopwatch.createStarted();
                LOGGER.debug("Mule Agent WebSocket initializer starting attempt nro. {}", connectionAttempts);
//                Implement random connection attempt delays
                Thread.sleep(wsNextDelayProvider.updateDelay());

                // Because the sleep precedes this call, even the first attempt waits for a delay,
                // and the logged duration includes that sleep; doConnect handles its own failures,
                // so the loop just retries.
                doConnect();
                LOGGER.debug("Mule Agent WebSocket initializer attempt nro. {}, took: {} ms", connectionAttempts, sw.elapsed(TimeUnit.MILLISECONDS));
            }
            LOGGER.info("Mule Agent WebSocket connection was initialized after: {} attempts", connectionAttempts);
        } catch (InterruptedException e) {
            // Reached when shutdownNow on the owning executor interrupts the sleep; the flag is
            // restored so the executor thread still sees it.
            LOGGER.error("Mule Agent WebSocket initializer was interrupted: {}", ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // Any other error ends the task without retrying; a later connect call can submit a
            // new task once this one is done.
            LOGGER.error("Mule Agent WebSocket initializer was stopped due to an error: {}", ExceptionUtils.getRootCauseMessage(t));
            LOGGER.debug(t);
        }
    }

    /**
     * Performs a connect attempt with the server
     */
    private void doConnect() {
        Future<NettyWebSocket> futureConnection = null;
        try {
            LOGGER.info("Mule Agent WebSocket connecting to host: {}", serverURI.getHost());
            // A fresh upgrade handler is built per attempt, attaching the shared listener to
            // whatever socket this attempt opens.
            WebSocketUpgradeHandler handler = new WebSocketUpgradeHandler.Builder().addWebSocketListener(webSocketListener).build();
            RequestBuilder requestBuilder = new RequestBuilder(HttpConstants.Methods.GET).setUrl(serverURI.toString());

            // With traffic inspection enabled, a signed JWT is sent
            // as a bearer token in the Authorization header.
            if (proxyAuthConfiguration != null && proxyAuthConfiguration.isTrafficInspectionEnabled()) {
                LOGGER.info("Traffic inspection is enabled - Creating and Signing JWT");
                String jwt = generateAndSignJWT();
                requestBuilder.setHeader("Authorization", "Bearer " + jwt);
            }

            Request request = requestBuilder.build();
            futureConnection = client.prepareRequest(request).execute(handler);
            // Blocks until the upgrade completes, fails or times out; the returned socket is not
            // kept, since the listener tracks the session.
            futureConnection.get(TIMEOUT, TimeUnit.SECONDS);
        }
        catch (ExecutionException e) {
            // Any failure of the request itself is logged as refused, whatever its actual cause.
            LOGGER.info(String.format("Failed attempt to connect nro. %d to the web socket client at %s: Connection refused.", connectionAttempts, serverURI.getHost()));
            LOGGER.debug(e);
        }
        catch (TimeoutException e) {
            // Cancelling the still-pending request keeps it from completing after this attempt has
            // been abandoned.
            futureConnection.cancel(true);
            LOGGER.info(String.format("Failed attempt to connect nro. %d to the web socket client at %s: The server is not responding. This could be happening because the server " +
                    "is not started or the port number is wrong.", connectionAttempts, serverURI.getHost()));
        }
        catch (InterruptedException e) {
            // Closed while waiting: the pending request is cancelled, and the restored flag ends
            // the task at its next sleep.
            futureConnection.cancel(true);
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            // Catches failures while building or sending the request, such as from JWT generation;
            // they count as a failed attempt and the loop retries.
            LOGGER.info(String.format("Failed attempt to connect nro. %d to the web socket client at %s: %s", connectionAttempts, serverURI.getHost(), ExceptionUtils.getRootCauseMessage(e)));
            LOGGER.debug(e);
        }
    }

    /**
     * Generates a Json Web Token signed with the private key, carrying the Certificate Chain
     * required for the traffic inspection.
     */
    public String generateAndSignJWT(){
        // Key and chain are fetched on each call, so every attempt gets a freshly built token.
        Key privateKey = administrationService.getMulePrivateKey();
        Certificate[] certificateChain = administrationService.getMuleCertChain();
        List<String> x5cList = new ArrayList<>();
        X509Certificate X509cert;

        try{
            // Each certificate becomes a standard Base64 string of its encoded form, in chain
            // order.
            for (Certificate certificate : certificateChain) {
                X509cert = (X509Certificate) certificate;
                String encodedCert = Base64.getEncoder().encodeToString(X509cert.getEncoded());
                x5cList.add(encodedCert);
            }
        }catch (CertificateEncodingException e){
            // An encoding failure stops the loop, so the x5c list holds only certificates encoded
            // before it, and the token is still signed and returned.
            LOGGER.error("Error during the B64 encoding of client certificate", e);
        }

        // Issued at now t, valid from t−180000 ms to t+300000 ms, so a verifier whose clock runs
        // up to three minutes behind still accepts it.
        return Jwts.builder().setSubject(administrationService.getMuleServerId()).setIssuer("mule-agent")
                .setIssuedAt(new Date(System.currentTimeMillis()))
                .setExpiration(new Date(System.currentTimeMillis() + 5 * 60 * 1000))
                .setNotBefore(new Date(System.currentTimeMillis() - 3 * 60 * 1000))
                .claim("x5c",x5cList)
                .signWith(privateKey)
                .compact();
    }
    /**
     * @return true if the current instance is connected
     */
    private boolean isConnected() {
        // This thread never sets session state itself; it only reads what the shared listener
        // records.
        return webSocketListener.isSessionOpen();
    }
}
