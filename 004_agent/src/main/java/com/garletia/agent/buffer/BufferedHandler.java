/*
 * Sends each accepted message either straight to the subclass's flush (when no buffer
 * configuration is set) or into a Buffer built by the injected factory. In buffering mode a
 * scheduled task drains that buffer at a fixed delay. postConfigurable must run before isEnabled
 * or enable, because it supplies the on/off switch they read. initialize must run before handle in
 * buffering mode, or handle throws. flushBuffer retries the subclass flush, then either pushes the
 * batch back or drops it. When an insert reaches capacity, pushMessage either throws or hands a
 * flush to a separate thread pool and still stores the message.
 */
package com.garletia.agent.buffer;

import com.google.inject.Inject;
import com.garletia.agent.buffer.exception.BufferException;
import com.garletia.agent.buffer.exception.BufferFlushException;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.handlers.InitializableInternalMessageHandler;
import com.garletia.agent.handlers.exception.InitializationException;
import com.garletia.agent.services.OnOffSwitch;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BufferedHandler<T extends Serializable> implements InitializableInternalMessageHandler<T> {


    private static final Logger LOGGER = LogManager.getLogger(BufferedHandler.class);
    /**
     * Pool size for flushes triggered by exhaustion when the configuration gives no
     * flushThreadsNumber.
     */
    private static final int DEFAULT_FLUSH_THREADS_NUMBER = 2;
    /**
     * A relative directory, placed under the mule.base system property when that is set. For a
     * class named a.B with no mule.base, the path becomes ".mule/agent/buffering/buffer-a.B".
     */
    private static final String DEFAULT_FILE_PATH = ".mule/agent/buffering/";
    private static final String DEFAULT_FILE_NAME = "buffer-%s";
    private static final String MULE_BASE_SYSTEM_PROPERTY = "mule.base";


    /**
     * Only seeds the switch built in postConfigurable; changing it after that has no effect on
     * isEnabled.
     */
    @Configurable("false")
    protected boolean enabled;
    protected OnOffSwitch enabledSwitch;

    /**
     * A null value turns buffering off entirely, so handle flushes each message on its own.
     */
    @Configurable
    protected BufferConfiguration buffer;

    @Inject
    protected BufferFactory<T> bufferFactory;

    protected Buffer<T> bufferImplementation;

    /**
     * Kept apart from the scheduled flush executor, and used only when pushMessage finds the
     * buffer exhausted.
     */
    private ExecutorService flushExhaustedThreadExecutor;

    @PostConfigure
    public void postConfigurable() throws AgentEnableOperationException {
        // A switch already set is kept; otherwise a switch is built from the configured flag.
        if (this.enabledSwitch == null) {
            this.enabledSwitch = OnOffSwitch.newNullSwitch(this.enabled);
        }
    }

    @Override
    public void initialize() throws InitializationException {
        if (!isEnableBuffering()) {
            return;
        }

        // Makes a repeat initialize a no-op, so no second pool, buffer or flush schedule is
        // created.
        if (flushExhaustedThreadExecutor != null && bufferImplementation != null) {
            LOGGER.debug("Buffer for {} already created, skipping creation.", this.getClass().getSimpleName());
            return;
        }
        flushExhaustedThreadExecutor = Executors.newFixedThreadPool(getFlushThreadsNumber());

        // Only disk buffers need a path, and the default is filled in before the factory builds
        // the buffer so the buffer can read it.
        if (getBuffer().getType() == BufferType.DISK) {
            generateDefaultBufferFileName();
        }
        this.bufferImplementation = getBufferFactory().buildBuffer(getBuffer().getType(), getBuffer());

        // The first run starts at once, and each later run starts flushFrequency milliseconds
        // after the previous one ends. The Thread is only used as a Runnable and is never started.
        Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(new Thread(() -> {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Starting buffering flush thread with flushFrequency=%s and retryCount=%s", getFlushFrequency(), getRetryCount()));
                        LOGGER.debug("Starting buffering flush thread for {} with flushFrequency={} and retryCount={}", this.getClass().getSimpleName(), getFlushFrequency(), getRetryCount());
                    }
                    // Exceptions are caught here because a scheduled task that throws stops all of
                    // its later runs.
                    try {
                        if (getBufferImplementation() != null) {
                            flushBuffer();
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error in flush thread of buffer for {}. Error was: {}", getClass().getSimpleName(), e);
                    }
                }), 0, getFlushFrequency(), TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isEnabled() {
        return enabledSwitch.isEnabled();
    }

    @Override
    public void enable(boolean state) throws AgentEnableOperationException {
        enabledSwitch.switchTo(state);
    }

    @Override
    public boolean handle(T message) {
        // Messages that are disabled or rejected return false and touch neither the flush nor the
        // buffer.
        if (isEnabled() && canHandle(message)) {
            if (!isEnableBuffering()) { //handles the case without a buffer
                // Without a buffer, flush's result is ignored and handle still returns true.
                flush(Collections.singleton(message));
            } else {// handles the buffering case
                if (getBufferImplementation() == null) {
                    throw new BufferException(String.format("Buffer %s is not initialized", getClass().getSimpleName()));
                }
                pushMessage(Collections.singletonList(message));
            }
            return true;
        }
        return false;
    }

    private void generateDefaultBufferFileName() {
        // A path given explicitly in the configuration is never overwritten.
        if (getBuffer() != null && getBuffer().getFilePath() == null) {
            if (System.getProperty(MULE_BASE_SYSTEM_PROPERTY) != null) {
                getBuffer().setFilePath(System.getProperty(MULE_BASE_SYSTEM_PROPERTY) + File.separator + DEFAULT_FILE_PATH + String.format(DEFAULT_FILE_NAME, this.getClass().getName()));
            } else {
                getBuffer().setFilePath(DEFAULT_FILE_PATH + String.format(DEFAULT_FILE_NAME, this.getClass().getName()));
            }
        }
    }

    private Collection<T> getBufferElements() {
        try {
            // Any error from the buffer becomes an unchecked BufferException; on the scheduled
            // path it is logged by the task's catch.
            return getBufferImplementation().get();
        } catch (Exception e) {
            throw new BufferException(String.format("Error trying to get buffer elements for buffer %s. Exception was: %s", getClass().getSimpleName(), e));
        }
    }

    private void flushBuffer() {
        // While disabled, messages stay in the buffer for a later run.
        if (!isEnabled()) {
            LOGGER.debug("The internal handler {} is disabled, skipping the buffering flushing until it's enabled.",  this.getClass().getSimpleName());
            return;
        }
        LOGGER.debug("Attempting to flush buffer for {}", getClass().getSimpleName());
        // The returned collection must be modifiable, since it is cleared below.
        final Collection<T> messages = getBufferElements();

        if (messages.isEmpty()) {
            LOGGER.debug("The buffer for {} is empty", getClass().getSimpleName());
            return;
        }

        // The constructor value is the number of attempts. With 3, retry() is true at 2, 1 and 0,
        // giving three tries. A null count gives one try. With 0 there are no tries, and the batch
        // goes straight to push-back or discard.
        final RetryStrategy retryStrategy = new RetryStrategy(getRetryCount());
        //This logic on the try/catch block expects to receive true or false depending if the flush
        // was a success or not. If an exception happens during the flush, then we treat it the same as a "failed flush"
        // so this will be a retry.
        while (retryStrategy.retry()) {
            try {
                // A false return and a thrown exception both count as a failed attempt.
                if (flush(messages)) {
                    messages.clear();
                    LOGGER.debug("Buffer for {} flushed successfully", this.getClass().getSimpleName());
                    return;
                }
            } catch (Exception e) {
                LOGGER.error("Error flushing buffer for {}. Exception was {}", this.getClass().getSimpleName(), new BufferFlushException("Error trying to flush buffer", e));
            }
            LOGGER.info("Trying to retry flushing on buffer for {}. Remaining attempts: {}", this.getClass().getSimpleName(), retryStrategy.getRetryCount());
        }

        // Reached only after every attempt failed.
        if (!getBuffer().isDiscardMessagesOnFlushFailure()) {
            // if it's not configured to discard the messages, then we send them back
            // to the buffer so the next flush should try again to publish these again.
            LOGGER.debug("Sending messages back to the buffer for {}. Messages size: {}", this.getClass().getSimpleName(), messages.size());
            // The whole batch goes back in, so it is retried on the next scheduled run.
            getBufferImplementation().pushAll(messages);
        } else {
            // if it's configured to discard the messages, then we DO NOT push them back into the buffer
            // but instead we just remove them from the in-memory collection (that is fetched from the buffer).
            LOGGER.error("Buffer for {} is configured to discard messages on flush failure. Discarding {} messages.", this.getClass().getSimpleName(), messages.size());
        }
        messages.clear();
    }

    /**
     * Decides which messages this handler accepts; the rest make handle return false.
     */
    protected abstract boolean canHandle(T message);

    /**
     * Should return true on success, which clears the batch. In unbuffered mode the result is not
     * checked.
     */
    protected abstract boolean flush(Collection<T> messages);

    private void pushMessage(Collection<T> messages) {
        // Checked before inserting, using the number of messages about to be added.
        if (isExhausted(messages.size())) {
            LOGGER.debug("buffer for {} is exhausted... triggering action", this.getClass().getSimpleName());
            // With no whenExhausted action set, nothing happens and the message is still stored.
            if (getBuffer().getWhenExhausted() != null) {
                switch (getBuffer().getWhenExhausted()) {
                    case FAIL: {
                        LOGGER.debug("Buffer for {} is configured to fail when exhausted... failing", this.getClass().getSimpleName());
                        // The message is not stored, and the exception propagates out of handle.
                        throw new BufferException(String.format("The buffer for %s has exceeded the maximum capacity. The message will be discarded. Maximum size: %s", this.getClass().getSimpleName(), getBuffer().getMaximumCapacity()));
                    }
                    case FLUSH: //just a placeholder
                    default: {
                        LOGGER.debug("Buffer for {} is configured to flush when exhausted... flushing", this.getClass().getSimpleName());
                        // The flush runs on the pool while this thread goes on to push. The
                        // current message may therefore be taken by that flush or only by a later
                        // one.
                        flushExhaustedThreadExecutor.execute(this::flushBuffer);
                        break;
                    }
                }
            }
        }
        // A single message goes through push rather than pushAll.
        if (messages.size() > 1) {
            getBufferImplementation().pushAll(messages);
        } else {
            getBufferImplementation().push((T)messages.toArray()[0]);
        }
    }

    private boolean isExhausted(int numberOfMessages) {
        final long bufferSize = getBufferImplementation().getSize();
        final Integer maximumCapacity = getBuffer().getMaximumCapacity();
        LOGGER.debug("Buffer configuration for {}:", getClass().getSimpleName());
        LOGGER.debug("max capacity: {}", maximumCapacity);
        LOGGER.debug("current buffer size: {}", bufferSize);
        LOGGER.debug("number of messages to insert: {}", numberOfMessages);

        // Exhausted when the insert would reach capacity, not only exceed it. With capacity 100
        // and size 99, adding 1 gives 100 >= 100, so the buffer counts as exhausted. A null
        // capacity is never exhausted.
        return maximumCapacity != null && (bufferSize + numberOfMessages) >= maximumCapacity;
    }

    private int getFlushThreadsNumber() {
        return getBuffer().getFlushThreadsNumber() != null ? getBuffer().getFlushThreadsNumber() : DEFAULT_FLUSH_THREADS_NUMBER;
    }

    public Buffer<T> getBufferImplementation() {
        return bufferImplementation;
    }

    public BufferConfiguration getBuffer() {
        return buffer;
    }

    /**
     * Only takes effect if called before postConfigurable builds the switch.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private Long getFlushFrequency() {
        return getBuffer().getFlushFrequency();
    }

    private int getRetryCount() {
        // With no configured count, the flush gets a single attempt.
        return getBuffer().getRetryCount() == null ? 1 : getBuffer().getRetryCount();
    }

    /**
     * Buffering mode depends only on whether a buffer configuration is present.
     */
    protected boolean isEnableBuffering() {
       return getBuffer() != null;
    }

    public void setBufferFactory(BufferFactory<T> bufferFactory) {
        this.bufferFactory = bufferFactory;
    }

    public BufferFactory<T> getBufferFactory() {
        return bufferFactory;
    }

    /**
     * Counts down the remaining flush attempts for one flushBuffer call; a fresh instance is made
     * per call.
     */
    class RetryStrategy {
        private int retryCount;

        RetryStrategy(int retryCount) {
            this.retryCount = retryCount;
        }

        public boolean retry() {
            // The count drops before the check, so after a retry() call getRetryCount reports the
            // attempts left beyond the current one. Starting from 3, the log after the first
            // failure shows 2, and the count ends at -1 once the loop stops.
            retryCount--;
            return retryCount >= 0;
        }

        public int getRetryCount() {
            return retryCount;
        }
    }

}
