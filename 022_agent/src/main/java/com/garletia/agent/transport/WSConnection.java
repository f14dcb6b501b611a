package com.garletia.agent.transport;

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

public class WSConnection {

    public static final long CLOSE_TIMEOUT = 10;

    private static final Logger LOGGER = LogManager.getLogger(WSConnection.class);

    private ExecutorService executorService;

    private AsyncHttpClient client;

    private Future future;
    private AbstractWebSocketTransport webSocketListener;

    public WSConnection(@NotNull AsyncHttpClient client, @NotNull AbstractWebSocketTransport webSocketListener) {
        this.client = client;
        this.webSocketListener = webSocketListener;
    }

    /**
     * A new attempt is scheduled only while the executor is not shut down and no earlier attempt
     * is still running. Repeat calls during a pending attempt do nothing.
     */
    public synchronized void connect(URI serverURI) {
        if ((executorService == null || !executorService.isShutdown()) && (future == null || future.isCancelled() || future.isDone())) {
            scheduleConnection(serverURI);
        }
    }

    /**
     * Runs under the caller's lock. The single-thread executor is created lazily, so at most one
     * connection loop runs at a time.
     */
    private void scheduleConnection(@NotNull URI serverURI) {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        future = executorService.submit(new WSConnectionThread(client, webSocketListener, serverURI));
    }

    /**
     * After shutdown, connect never schedules again. Waits at most CLOSE_TIMEOUT (10) seconds, then
     * closes the client; without an earlier connect only the client is closed.
     */
    public synchronized void close() {
        if (executorService == null) {
            IOUtils.closeQuietly(client);
            return;
        }
        // shutdownNow interrupts a task sleeping between attempts, so it does not connect later.
        executorService.shutdownNow();
        try {
            if (!executorService.awaitTermination(CLOSE_TIMEOUT, TimeUnit.SECONDS)) {
                LOGGER.error("Timeout elapsed waiting for the WSConnection to close.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("Interrupted while waiting for the WSConnection to close.", e);
        }
        // Closing the client ends its event-loop threads and open connections.
        IOUtils.closeQuietly(client);
    }
}
