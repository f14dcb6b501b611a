package com.garletia.agent.transport.connections;

import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.transport.listeners.OkHttpWebSocketListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides websocket connections with the server using an OkHttp client, scheduling
 * connection attempts on a background executor.
 */
public class OkHttpWSConnection implements WSConnection
{
    private static final Logger LOGGER = LogManager.getLogger(OkHttpWSConnection.class);
    private static final long CLOSE_TIMEOUT = 10L;
    private ExecutorService executorService;
    private Future future;
    private OkHttpClient client;
    private OkHttpWebSocketListener webSocketListener;

    /**
     * Creates a new initializer instance.
     *
     * @param client       Websocket Client instance
     * @param webSocketListener WebSocket listener
     */
    public OkHttpWSConnection(@NotNull OkHttpClient client, @NotNull OkHttpWebSocketListener webSocketListener)
    {
        this.client = client;
        this.webSocketListener = webSocketListener;

    }

    /**
     * Connects to the server.
     * Schedules a task that keeps attempting to connect until the session is open, unless a connection
     * attempt is in progress, the executor was shut down or a previous task is still running.
     * The "wss://" scheme is replaced by "https://" before connecting.
     *
     * @param serverURI                Server uri
     */
    @Override
    public synchronized void connect(URI serverURI, AdministrationService administrationService)
    {
        // Checked first, so no task is scheduled while a handshake is still pending, even if the
        // previous task has ended.
        if (webSocketListener.isConnectionAttemptInProgress())
        {
            LOGGER.debug("Connection attempt is discarded. An asynchronous connection attempt is already in progress");
            return;
        }

        if ((executorService == null || !executorService.isShutdown()) && (future == null || future.isCancelled() || future.isDone()))
        {
            String serverURIWithCorrectProtocol = serverURI.toString().replace("wss://", "https://");
            try {
                scheduleConnection(new URI(serverURIWithCorrectProtocol));
            } catch (URISyntaxException e) {
                // On a malformed result nothing is scheduled and the call returns normally.
                LOGGER.error("The original URI {} couldn't be transformed to the URI {}", serverURI, serverURIWithCorrectProtocol, e);
            }
        }
    }

    /**
     * Shut down the inner executor service used
     * to manage reconnection attempts and the client's dispatcher executor, waiting a bounded
     * time for their termination.
     */
    @Override
    public synchronized void close()
    {
        // The executor is shut down first so no new attempt starts. After the dispatcher shutdown
        // the client cannot run further asynchronous calls.
        if (executorService != null)
        {
            executorService.shutdownNow();
        }
        client.dispatcher().executorService().shutdown();

        try
        {
            if (executorService != null)
            {
                executorService.awaitTermination(CLOSE_TIMEOUT, TimeUnit.SECONDS);
            }
            // Skipped if the first wait is interrupted. Each wait is limited to 10 seconds.
            client.dispatcher().executorService().awaitTermination(CLOSE_TIMEOUT, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            LOGGER.error("Interrupted while waiting for the WSConnection to close.", e);
        }
    }


    /**
     * Submits a connection task to a single thread executor, creating the executor if needed.
     */
    private void scheduleConnection(@NotNull URI serverURI)
    {

        if (executorService == null)
        {
            executorService = Executors.newSingleThreadExecutor();
        }

        future = executorService.submit(new OkHttpWSConnectionThread(client, webSocketListener, serverURI));

    }

}
