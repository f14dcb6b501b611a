package com.garletia.agent.transport.connections;

import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.transport.listeners.AsyncHttpWebSocketListener;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;

/**
 * Connects through an AsyncHttpClient on one background thread and runs at most one connection
 * task at a time.
 */
public class AsyncHttpWSConnection implements WSConnection
{
    private static final Logger LOGGER = LogManager.getLogger(AsyncHttpWSConnection.class);
    private static final long CLOSE_TIMEOUT = 10L;
    private ExecutorService executorService;
    private AsyncHttpClient client;
    /**
     * Holds the last submitted connection task. connect schedules a new task only after this one
     * is done or cancelled.
     */
    private Future future;
    private AsyncHttpWebSocketListener webSocketListener;
    private ProxyAuthConfiguration proxyAuthConfiguration = null;

    /**
     * Creates a new initializer instance.
     *
     * @param client                 Websocket Client instance
     * @param webSocketListener      WebSocket listener
     * @param proxyAuthConfiguration Proxy authentication configuration, may be null
     */
    public AsyncHttpWSConnection(@NotNull AsyncHttpClient client, @NotNull AsyncHttpWebSocketListener webSocketListener, ProxyAuthConfiguration proxyAuthConfiguration)
    {
        this.client = client;
        this.webSocketListener = webSocketListener;
        this.proxyAuthConfiguration = proxyAuthConfiguration;
    }

    /**
     * Connects to the server.
     * Schedules a task that keeps attempting to connect until the session is open, unless
     * the executor was shut down or a previous task is still running.
     *
     * @param serverURI 			   Server uri
     * @param administrationService    The Administration Service
     */
    @Override
    public synchronized void connect(URI serverURI, AdministrationService administrationService)
    {
        // After close the executor stays shut down, so later calls do nothing. synchronized stops
        // two callers from both passing this check.
        if ((executorService == null || !executorService.isShutdown()) && (future == null || future.isCancelled() || future.isDone()))
        {
            scheduleConnection(serverURI, administrationService);
        }
    }

    /**
     * Shut down the inner executor service used
     * to manage reconnection attempts, waiting a bounded time for its termination, then close the client.
     */
    @Override
    public synchronized void close()
    {
        if (executorService == null)
        {
            IOUtils.closeQuietly(client);
            return;
        }

        // shutdownNow interrupts a running task, so a task sleeping between attempts is woken
        // and stops instead of connecting later.
        executorService.shutdownNow();

        try
        {
            if (!executorService.awaitTermination(CLOSE_TIMEOUT, TimeUnit.SECONDS))
            {
                LOGGER.error("Timeout elapsed waiting for the WSConnection to close.");
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            LOGGER.error("Interrupted while waiting for the WSConnection to close.", e);
        }
        // Closing the client ends its event-loop threads and open connections.
        IOUtils.closeQuietly(client);
    }

    /**
     * Submits a connection task to a single thread executor, creating the executor if needed.
     */
    private void scheduleConnection(@NotNull URI serverURI, AdministrationService administrationService)
    {

        if (executorService == null)
        {
            // A single thread means connection tasks never run at the same time.
            executorService = Executors.newSingleThreadExecutor();
        }

        future = executorService.submit(new AsyncHttpWSConnectionThread(client, webSocketListener, serverURI,administrationService, proxyAuthConfiguration));

    }
}
