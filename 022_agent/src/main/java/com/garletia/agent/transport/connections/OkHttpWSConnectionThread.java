package com.garletia.agent.transport.connections;

import com.google.common.base.Stopwatch;
import com.garletia.agent.transport.WSNextDelayProvider;
import com.garletia.agent.transport.listeners.OkHttpWebSocketListener;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the connection attempt logic
 */
public class OkHttpWSConnectionThread implements Runnable
{
    private static final Logger LOGGER = LogManager.getLogger(OkHttpWSConnectionThread.class);
    /**
     * Seconds a started attempt may stay in the connecting state before it is cancelled.
     */
    private static final Integer TIMEOUT_SECONDS = 20;

    //    Range for the maximum delay between connection attempts
    private static final Integer MAX_TOP_DELAY_RANDOM_SECONDS = 360;
    private static final Integer MIN_TOP_DELAY_RANDOM_SECONDS = 240;

    //    Fixed initial delay between connection attempts
    private static final Integer INITIAL_DELAY_MILLISECONDS = 30000;

    //    Delay variance percentage
    private static final Integer VARIANCE_PERCENTAGE_FOR_CONNECTION_DELAYS = 10;

    // Time to wait between checks whether the connection attempt is still in progress.
    private static final Integer DELAY_CONNECTION_IS_STILL_CONNECTING_CHECK_MILLIS = 3000;
    private WSNextDelayProvider wsNextDelayProvider;

    private Integer connectionAttempts = 0;
    private URI serverURI;
    private OkHttpClient client;
    private OkHttpWebSocketListener webSocketListener;

    /**
     * Creates a new instance for connecting as a websocket client to the server.
     *
     * @param client       Websocket Client instance
     * @param webSocketListener WebSocket listener
     */

    OkHttpWSConnectionThread(@NotNull OkHttpClient client, @NotNull OkHttpWebSocketListener webSocketListener, URI serverURI)
    {
        this.client = client;
        this.webSocketListener = webSocketListener;
        this.serverURI = serverURI;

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
    public void run()
    {
        try
        {
            LOGGER.info("Initializing Mule Agent WebSocket connection");
            while (!isConnected())
            {
                connectionAttempts++;
//                Implement random connection attempt delays
                Thread.sleep(wsNextDelayProvider.updateDelay());
                // Started after the sleep, so the timeout counts only the attempt and not the
                // delay.
                Stopwatch sw = Stopwatch.createStarted();
                LOGGER.debug("Mule Agent WebSocket initializer starting attempt nro. {}", connectionAttempts);
                // Empty if building the request or the socket failed. In that case there is
                // nothing to cancel.
                Optional<WebSocket> webSocketMaybe = doConnect();

                while (isConnecting())
                {
                    LOGGER.debug("Waiting until asynchronous WebSocket connection is established");

                    // elapsed truncates to whole seconds and checks run every 3 seconds.
                    // Cancellation therefore happens at the first check reading 21 or more, e.g.
                    // about 21 s after the start.
                    if (sw.elapsed(TimeUnit.SECONDS) > TIMEOUT_SECONDS)
                    {
                        // Connection attempt in progress took too long. Cancel it and try again.
                        webSocketMaybe.ifPresent(WebSocket::cancel);
                        // Make sure the connection attempt was registered as ended to avoid the listener to remain stuck in connecting state.
                        webSocketListener.endConnectionAttempt();
                        // Leaves only the inner loop. Unless the session opened, the outer loop
                        // retries after the next delay.
                        break;
                    }

                    Thread.sleep(DELAY_CONNECTION_IS_STILL_CONNECTING_CHECK_MILLIS);
                }

                LOGGER.debug("Mule Agent WebSocket initializer attempt nro. {}, took: {} ms", connectionAttempts, sw.elapsed(TimeUnit.MILLISECONDS));
            }
            LOGGER.info("Mule Agent WebSocket connection was initialized after: {} attempts", connectionAttempts);
        }
        catch (InterruptedException e)
        {
            LOGGER.error("Mule Agent WebSocket initializer was interrupted: {}", ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            // Restores the interrupt flag that the sleep cleared when it threw.
            Thread.currentThread().interrupt();
        }
        catch (Throwable t)
        {
            // Any other error ends the retries. A later connect call can schedule a new task once
            // this one is done.
            LOGGER.error("Mule Agent WebSocket initializer was stopped due to an error: {}", ExceptionUtils.getRootCauseMessage(t));
            LOGGER.debug(t);
        }
    }

    /**
     * Performs a connect attempt with the server
     */
    private Optional<WebSocket> doConnect()
    {
        try
        {
            LOGGER.info("Mule Agent WebSocket connecting to host: {}", serverURI.getHost());

            final Request request = new Request.Builder()
                    .url(serverURI.toString())
                    .build();

            WebSocket webSocket = client.newWebSocket(request, webSocketListener);

            // Marks the attempt as in progress, so isConnecting and OkHttpWSConnection.connect see
            // it until the listener ends it.
            webSocketListener.startConnectionAttempt();

            return Optional.of(webSocket);
        }
        catch (Exception e)
        {
            LOGGER.error(String.format("Failed attempt to connect nro. %d to the web socket client at %s: %s", connectionAttempts, serverURI.getHost(), ExceptionUtils.getRootCauseMessage(e)));
            LOGGER.debug(e);
        }

        return Optional.empty();
    }

    /**
     * @return true if the current instance is connected
     */
    private boolean isConnected()
    {
        return webSocketListener.isSessionOpen();
    }

    /**
     * @return true if the connection attempt was initiated and not finished yet.
     */
    private boolean isConnecting()
    {
        return webSocketListener.isConnectionAttemptInProgress();
    }
}
