/*
 * Sends a "keepAlive" POST request through the web-socket client over and over, on a single-thread
 * scheduled executor, and logs how many sends succeeded at most about once every 100 seconds.
 * start() schedules run() to begin at once and repeat with a fixed delay; calling start() again
 * shuts down the current executor and replaces it with a new one. stop() shuts down the executor
 * and waits up to RESTART_TIMEOUT seconds. The counters and timestamps are read and written only
 * inside run().
 */
package com.garletia.agent.services;

import com.garletia.agent.transport.InsecureTransportException;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.WebSocketCommunicationService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service meant to send periodically keep alive AXM messages.
 * This AXM messages are meant to detect broken web socket connections that are dropped
 * without notice.
 */
public class KeepAliveService implements Runnable {

	/* This configuration defines the time to wait between request to the server */
	public static final String AGENT_WEB_SOCKET_KEEP_ALIVE_FREQ = "agent.web.socket.keep.alive.freq";
	public static final String DEFAULT_SLEEP_TIME = "3000";
	/**
	 * Timeout in seconds, used by both stop() and start() when waiting for the executor to
	 * terminate.
	 */
	public static final long RESTART_TIMEOUT = 10;
	private static final Logger LOGGER = LogManager.getLogger(KeepAliveService.class);
	private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Read once, at construction, as milliseconds. If the property is not numeric, Long.valueOf
	 * throws NumberFormatException and construction fails.
	 */
	private long interval = Long.valueOf(System.getProperty(AGENT_WEB_SOCKET_KEEP_ALIVE_FREQ, DEFAULT_SLEEP_TIME));
	private final WebSocketCommunicationService client;
	private boolean isStarted = false;

	/**
	 * Starts at 0, so currentTime - 0 is far past LOG_INTERVAL_MS and the first run() always logs.
	 */
	private long lastLogTime = 0;
	private static final long LOG_INTERVAL_MS = 100_000;
	private long lastSuccessfulResponseTime = 0;
	private int successfulResponses = 0;
	private int totalResponses = 0;

	public KeepAliveService(WebSocketCommunicationService client) {
		this.client = client;
	}

	public void stop() {
		service.shutdown();
		try {
			service.awaitTermination(RESTART_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LOGGER.error("Timeout elapsed waiting for the KeepAlive service to stop.", e);
		}
		isStarted = false;
	}

	// Best effort to make sure thread pool will be stopped and recreate a new one.
	public void start() {
		// A shut-down executor rejects new tasks, so a running service is stopped, awaited and
		// replaced before it is scheduled again.
		if (isStarted) {
			service.shutdown();
			try {
				service.awaitTermination(RESTART_TIMEOUT, TimeUnit.SECONDS);
			} catch (InterruptedException e) {				
				LOGGER.error("Error stopping the KeepAliveService: {}.", ExceptionUtils.getRootCauseMessage(e));
		        LOGGER.debug("Error: ", e);
			}
			service = Executors.newSingleThreadScheduledExecutor();
		} else if (service.isShutdown()) {
			// A previous stop() left the executor unusable
			service = Executors.newSingleThreadScheduledExecutor();
		}
		// The initial delay is 0, so the first keep-alive goes out at once. The interval is
		// measured from the end of one run to the start of the next, so a slow send delays the
		// next one instead of stacking up.
		service.scheduleWithFixedDelay(this, 0, interval, TimeUnit.MILLISECONDS);
		isStarted = true;
	}

	@Override
	public void run() {
		try {
			Request message = new Request();
			message.setResource("keepAlive");
			message.setMethod("POST");

			boolean sent = client.send(message);
            long currentTime = System.currentTimeMillis();

			// Only sends that report true count as successes; every attempt that returns counts
			// toward the total.
			if (sent) {
				lastSuccessfulResponseTime = currentTime;
				successfulResponses++;
			}
			totalResponses++;

			// With the default 3000 ms delay, roughly 34 sends fall into each 100,000 ms window.
			// The log reports them as, for example, "34 / 34", and then both counters reset.
			if ((currentTime - lastLogTime) >= LOG_INTERVAL_MS) {
				if (lastSuccessfulResponseTime > 0) {
					String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastSuccessfulResponseTime));
					LOGGER.info("successful keep-alive {} / {}  last at: {}", successfulResponses, totalResponses, formattedDate);
				} else {
					LOGGER.info("No successful keep-alive responses yet");
				}
				successfulResponses = 0;
				totalResponses = 0;
                lastLogTime = currentTime;
			}

		} catch (IOException e) {
			LOGGER.warn("Ping service could not be completed, the external service is unreachable: {}.", ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug("Error: ", e);
		} catch (InsecureTransportException e) {
			LOGGER.warn("Ping service could not be completed, the channel is insecure: {}.", ExceptionUtils.getRootCauseMessage(e));
			LOGGER.debug("Error: ", e);
		} catch (Throwable t) {
			LOGGER.error("Ping service could not be completed, unknown error: {}.", ExceptionUtils.getRootCauseMessage(t));
			LOGGER.debug("Error: ", t);
		}
	}

}
