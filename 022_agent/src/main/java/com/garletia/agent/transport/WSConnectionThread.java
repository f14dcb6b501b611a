/*
 * Retry loop that WSConnection runs on its single-thread executor to open the transport's
 * WebSocket. Each attempt sleeps for a delay from WSNextDelayProvider, then sends an upgrade GET
 * with the transport as listener and waits up to 15 seconds. Success is detected indirectly:
 * onOpen stores the socket, so isSessionOpen turns true and the loop exits. Failures are logged
 * and retried, while an interrupt or an unexpected throwable ends the loop.
 */
package com.garletia.agent.transport;

import com.google.common.base.Stopwatch;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.netty.ws.NettyWebSocket;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;

public class WSConnectionThread implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(WSConnectionThread.class);

    private static final Integer TIMEOUT = 15;
    /**
     * Passed to maxBetween as 240 and 360, with 30000 as the fixed initial delay and 10 as the
     * variance percentage.
     */
    private static final Integer MAX_TOP_DELAY_RANDOM_SECONDS = 6 * 60;
    private static final Integer MIN_TOP_DELAY_RANDOM_SECONDS = 4 * 60;
    private static final Integer INITIAL_DELAY_MILLISECONDS = 30 * 1000;
    private static final Integer VARIANCE_PERCENTAGE_FOR_CONNECTION_DELAYS = 10;
    private WSNextDelayProvider wsNextDelayProvider;

    /**
     * Counts attempts for log messages only. WSConnection submits a fresh instance each time it
     * schedules, so the count restarts there.
     */
    private Integer connectionAttempts = 0;
    private URI serverURI;
    private AsyncHttpClient client;
    private AbstractWebSocketTransport webSocketListener;

    WSConnectionThread(@NotNull AsyncHttpClient client, @NotNull AbstractWebSocketTransport webSocketListener, URI serverURI) {
        this.client = client;
        this.webSocketListener = webSocketListener;
        this.serverURI = serverURI;
        this.wsNextDelayProvider = new WSNextDelayProvider.WSNextDelayProviderBuilder().maxBetween(MIN_TOP_DELAY_RANDOM_SECONDS, MAX_TOP_DELAY_RANDOM_SECONDS)
                .withFixedInitialDelay(INITIAL_DELAY_MILLISECONDS)
                .withVariancePercentage(VARIANCE_PERCENTAGE_FOR_CONNECTION_DELAYS).build();

    }


    /**
     * Waiting on the future only bounds how long one attempt blocks; run decides success
     * afterwards by checking the session.
     */
    private void doConnect() {
        Future<NettyWebSocket> futureConnection = null;
        try {
            LOGGER.info("Mule Agent WebSocket connecting to host: {}", serverURI.getHost());
            WebSocketUpgradeHandler handler = new WebSocketUpgradeHandler.Builder().addWebSocketListener(webSocketListener).build();
            futureConnection = client.prepareGet(serverURI.toString()).execute(handler);
            //Wait up to 15 seconds for a valid TCP connection.
            futureConnection.get(TIMEOUT, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            LOGGER.info(String.format("Failed attempt to connect nro. %d to the web socket client at %s: Connection refused.", this.connectionAttempts, this.serverURI.getHost()));
            LOGGER.debug(e);
        } catch (TimeoutException e) {
            // A timed-out upgrade is cancelled so the pending request is abandoned before the next
            // attempt.
            futureConnection.cancel(true);
            LOGGER.info(String.format("Failed attempt to connect nro. %d to the web socket client at %s: The server is not responding. This could be happening because the server is not started or the port number is wrong.", this.connectionAttempts, this.serverURI.getHost()));
        } catch (InterruptedException e) {
            futureConnection.cancel(true);
            // Restoring the flag makes the next Thread.sleep in run throw at once, which ends the
            // loop.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // This catch-all keeps any other failure from ending the retry loop.
            LOGGER.info(String.format("Failed attempt to connect nro. %d to the web socket client at %s: %s", this.connectionAttempts, this.serverURI.getHost(), ExceptionUtils.getRootCauseMessage(e)));
            LOGGER.debug(e);
        }
    }

    @Override
    public void run() {
        try {
            LOGGER.info("Initializing Mule Agent WebSocket connection");

            // The check runs before each attempt, so a session that is already open logs
            // completion after 0 attempts.
            while (!isConnected()) {
                this.connectionAttempts++;
                Stopwatch sw = Stopwatch.createStarted();
                LOGGER.debug("Mule Agent WebSocket initializer starting attempt nro. {}", this.connectionAttempts);
                // Every attempt, including the first, waits before connecting.
                Integer millis = wsNextDelayProvider.updateDelay();
                // An interrupt from WSConnection.close's shutdownNow usually lands here and ends
                // the task.
                Thread.sleep(millis);
                doConnect();
                // The elapsed time includes the sleep, not just the connection attempt.
                LOGGER.debug("Mule Agent WebSocket initializer attempt nro. {}, took: {} ms", this.connectionAttempts, sw.elapsed(TimeUnit.MILLISECONDS));
            }

            LOGGER.info("Mule Agent WebSocket connection was initialized after: {} attempts", this.connectionAttempts);
        } catch (InterruptedException e) {
            LOGGER.info("Mule Agent WebSocket initializer was interrupted: {}", ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            LOGGER.info("Mule Agent WebSocket initializer was stopped due to an error: {}", ExceptionUtils.getRootCauseMessage(t));
            LOGGER.debug(t);
        }

    }

    /**
     * Reads the transport's volatile socket, which onOpen sets on a client thread.
     */
    private boolean isConnected() {
        return webSocketListener.isSessionOpen();
    }
}
