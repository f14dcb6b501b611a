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

/**
 * An abstract generic class that uses a {@link Buffer} for storing all the messages that needs to be handled.
 */
public abstract class BufferedHandler<T extends Serializable> implements InitializableInternalMessageHandler<T> {

    /**
     * Flush tasks submitted when the buffer is exhausted run on this many threads unless the
     * configuration sets a count.
     */
    private static final Logger LOGGER = LogManager.getLogger(BufferedHandler.class);
    private static final int DEFAULT_FLUSH_THREADS_NUMBER = 2;
    private static final String DEFAULT_FILE_PATH = ".mule/agent/buffering/";
    /**
     * Filled with the fully qualified handler class name, so each handler subclass gets its own
     * buffer file.
     */
    private static final String DEFAULT_FILE_NAME = "buffer-%s";
    private static final String MULE_BASE_SYSTEM_PROPERTY = "mule.base";

    @Configurable("false")
    protected boolean enabled;

    /**
     * Used only for the enabled/disabled feature
     */
    protected OnOffSwitch enabledSwitch;

    @Configurable
    protected BufferConfiguration buffer;

    @Inject
    protected BufferFactory<T> bufferFactory;

    protected Buffer<T> bufferImplementation;

    private ExecutorService flushExhaustedThreadExecutor;

    @PostConfigure
    public void postConfigurable() throws AgentEnableOperationException {
        // A switch that was already assigned is kept; otherwise a null switch starts from the
        // configured enabled value.
        if (enabledSwitch == null) {
            enabledSwitch = OnOffSwitch.newNullSwitch(enabled);
        }
    }

    @Override
    public void initialize() throws InitializationException {
        // Buffering is off when no buffer configuration is present; handle then passes each
        // message straight to flush.
        if (!isEnableBuffering()) {
            return;
        }

        // A repeated call keeps the existing executor, buffer and flush schedule instead of
        // creating second ones.
        if (flushExhaustedThreadExecutor != null && bufferImplementation != null) {
            LOGGER.debug("Buffer for {} already created, skipping creation.", getClass().getSimpleName());
            return;
        }

        flushExhaustedThreadExecutor = Executors.newFixedThreadPool(getFlushThreadsNumber());

        // A disk buffer needs its file path before the factory builds it.
        if (getBuffer().getType() == BufferType.DISK) {
            generateDefaultBufferFileName();
        }
        bufferImplementation = getBufferFactory().buildBuffer(getBuffer().getType(), getBuffer());
        // Runs first with no delay, then waits flushFrequency milliseconds after each run ends.
        // Every exception is caught inside, because a scheduled task that throws is never run
        // again.
        Executors.newSingleThreadScheduledExecutor()
                 .scheduleWithFixedDelay(new Thread(new Runnable() {

                     public void run() {
                         LOGGER.debug("Starting buffering flush thread for {} with flushFrequency={} and retryCount={}",
                                      BufferedHandler.this.getClass().getSimpleName(), getFlushFrequency(), getRetryCount());
                         try {
                             if (getBufferImplementation() != null) {
                                 flushBuffer();
                             }
                         } catch (Exception e) {
                             LOGGER.error("Error in flush thread of buffer for {}. Error was: {}",
                                          BufferedHandler.this.getClass().getSimpleName(), e);
                         }
                     }
                 }), 0, getFlushFrequency(), TimeUnit.MILLISECONDS);
    }

    /**
     * Whether if the internal handler is turned on or not
     */
    @Override
    public boolean isEnabled() {
        // Requires enabledSwitch to be set, as postConfigurable does; otherwise this throws
        // NullPointerException.
        return enabledSwitch.isEnabled();
    }

    /**
     * Enable or disable the internal handler dependent on the boolean passed as parameter.
     *
     */
    @Override
    public void enable(boolean state) throws AgentEnableOperationException {
        enabledSwitch.switchTo(state);
    }


    /**
     * Handle the given {@code message} only if the current instance is enable, in order to support
     * the option to enable/disabled.
     * <p/>
     * The implementation is made in an asynchronous way, only acknowledging the reception of the message status.
     * The real response received by back-end is handled by the scheduled flush thread.
     * The intention here is only to push the message into the {@link Buffer}. Periodically,
     * the {@link Buffer} will be flushed and all
     * it's messages will be sent as a Batched message to be handled by the subclasses implementation {@link #flush(Collection)}.
     *
     */
    @Override
    public boolean handle(T message) {
        // A disabled handler or a rejected message returns false and nothing is stored.
        if (isEnabled() && canHandle(message)) {
            if (!isEnableBuffering()) {
                // The flush result is ignored here, so an unbuffered message is reported as
                // handled even if the flush fails.
                flush(Collections.singleton(message));
            } else {
                // Buffering is configured but initialize has not built the buffer yet.
                if (getBufferImplementation() == null) {
                    throw new BufferException(String.format("Buffer %s is not initialized",
                                                            getClass().getSimpleName()));
                }

                pushMessage(Collections.singletonList(message));
            }
            return true;
        }
        return false;
    }

    /**
     * Defines whether the handler can handle the message or not
     *
     * @param message the message to be handled by the handler
     * @return true if the handler can handle the message. False otherwise.
     */
    protected abstract boolean canHandle(T message);

    /**
     * Generates the default file path for the disk buffer.
     * <p/>
     * If there is a mule.base system variable configured, it will use it in conjunction with the hidden mule agent
     * folder. Else it will use the relative path.
     */
    private void generateDefaultBufferFileName() {
        // A configured path is never replaced. Example: with mule.base=/opt/mule and class a.B the
        // path is /opt/mule/.mule/agent/buffering/buffer-a.B. Without mule.base the path is
        // relative to the working directory.
        if (getBuffer() != null && getBuffer().getFilePath() == null) {
            if (System.getProperty(MULE_BASE_SYSTEM_PROPERTY) != null) {
                getBuffer().setFilePath(
                                        System.getProperty(MULE_BASE_SYSTEM_PROPERTY) + File.separator
                                                        + DEFAULT_FILE_PATH
                                                        + String.format(DEFAULT_FILE_NAME, getClass().getName()));
            } else {
                getBuffer().setFilePath(DEFAULT_FILE_PATH + String.format(DEFAULT_FILE_NAME, getClass().getName()));
            }
        }
    }

    /**
     * Delegates the flush iteration to the implementation of this class.
     * <p/>
     * It receives all the elements in the current buffer and send it to the BackEnd.
     *
     * @param messages A collection of messages to be flushed by the handler to the back-end.
     * @return TRUE, if the flush to the back-end could be successful. False in otherwise.
     */
    protected abstract boolean flush(Collection<T> messages);

    /**
     * Any read failure becomes an unchecked BufferException. In the scheduled thread it is caught
     * and logged.
     */
    private Collection<T> getBufferElements() {
        try {
            return getBufferImplementation().get();
        } catch (Exception e) {
            throw new BufferException(String.format("Error trying to get buffer elements for buffer %s. Exception was: %s",
                                                    getClass().getSimpleName(), e));
        }
    }

    /**
     * Flush the buffer.
     * The flush is done calling the generic method {@link #flush(Collection)} passing all the elements contained
     * in the buffer. This method retries to flush the buffer if needed, up to the configured retry count.
     * If the buffer is not discarded on failure, it would contain all the messages that could not be flushed to
     * the back-end.
     * <p/>
     * If the handler is disabled, the flushing is not performed and the registered messages won't be discarded,
     * so we can flush them at some point in the future.
     *
     * @see BufferConfiguration#isDiscardMessagesOnFlushFailure()
     */
    private void flushBuffer() {
        // Buffered messages are left in place, so they are sent once the handler is enabled again.
        if (!isEnabled()) {
            LOGGER.debug("The internal handler {} is disabled, skipping the buffering flushing until it's enabled.",
                         getClass().getSimpleName());
            return;
        }

        LOGGER.debug("Attempting to flush buffer for {}", getClass().getSimpleName());
        Collection<T> messages = getBufferElements();

        // An empty buffer never reaches flush.
        if (messages.isEmpty()) {
            LOGGER.debug("The buffer for {} is empty", getClass().getSimpleName());
            return;
        }

        // A retry count of N gives N attempts in total. A count of 0 gives none, and the messages
        // go straight to the failure handling below.
        RetryStrategy retryStrategy = new RetryStrategy(getRetryCount());
        while (retryStrategy.retry()) {
            try {
                // A false result and a thrown exception both count as one failed attempt.
                if (flush(messages)) {
                    messages.clear();
                    LOGGER.debug("Buffer for {} flushed successfully", getClass().getSimpleName());
                    return;
                }
            } catch (Exception e) {
                LOGGER.error("Error flushing buffer for {}. Exception was {}", getClass().getSimpleName(),
                             new BufferFlushException("Error trying to flush buffer", e));
            }
            LOGGER.info("Trying to retry flushing on buffer for {}. Remaining attempts: {}", getClass().getSimpleName(),
                        retryStrategy.getRetryCount());
        }

        // Once every attempt has failed, the messages are either pushed back for the next cycle or
        // dropped.
        if (!getBuffer().isDiscardMessagesOnFlushFailure()) {
            LOGGER.debug("Sending messages back to the buffer for {}. Messages size: {}", getClass().getSimpleName(),
                         messages.size());
            getBufferImplementation().pushAll(messages);
        } else {
            LOGGER.error("Buffer for {} is configured to discard messages on flush failure. Discarding {} messages.",
                         getClass().getSimpleName(), messages.size());
        }

        messages.clear();
    }

    /**
     * Push the messages into the buffer, first triggering the configured action if the buffer is exhausted.
     *
     * @param messages the messages to be handled
     */
    private void pushMessage(Collection<T> messages) {
        // Checked before the push. FAIL throws, so the message is not stored. Any other value only
        // queues an asynchronous flush and then pushes anyway, so the buffer can briefly go over
        // capacity. A null action does nothing.
        if (isExhausted(messages.size())) {
            LOGGER.debug("buffer for {} is exhausted... triggering action", getClass().getSimpleName());
            if (getBuffer().getWhenExhausted() != null) {
                switch (getBuffer().getWhenExhausted()) {
                    case FAIL:
                        LOGGER.debug("Buffer for {} is configured to fail when exhausted... failing", getClass().getSimpleName());
                        throw new BufferException(String.format("The buffer for %s has exceeded the maximum capacity. "
                                                                        + "The message will be discarded. Maximum size: %s",
                                                                getClass().getSimpleName(), getBuffer().getMaximumCapacity()));
                    default:
                        LOGGER.debug("Buffer for {} is configured to flush when exhausted... flushing", getClass().getSimpleName());
                        flushExhaustedThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                flushBuffer();
                            }
                        });
                }
            }
        }

        if (messages.size() > 1) {
            getBufferImplementation().pushAll(messages);
        } else {
            getBufferImplementation().push((T) messages.toArray()[0]);
        }
    }

    private boolean isExhausted(int numberOfMessages) {
        long bufferSize = getBufferImplementation().getSize();
        Integer maximumCapacity = getBuffer().getMaximumCapacity();
        LOGGER.debug("Buffer configuration for {}:", getClass().getSimpleName());
        LOGGER.debug("max capacity: {}", maximumCapacity);
        LOGGER.debug("current buffer size: {}", bufferSize);
        LOGGER.debug("number of messages to insert: {}", numberOfMessages);
        // With capacity 100 and 99 stored, adding 1 gives 100 >= 100, so the action fires on
        // reaching capacity, not on passing it. A null capacity never counts as exhausted.
        return maximumCapacity != null && bufferSize + numberOfMessages >= maximumCapacity;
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

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private Long getFlushFrequency() {
        return getBuffer().getFlushFrequency();
    }

    private int getRetryCount() {
        // With no configured count there is a single attempt and no retries.
        return getBuffer().getRetryCount() == null ? 1 : getBuffer().getRetryCount();
    }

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
     * Retry strategy holding the logic for determining if a retry should be performed or not based on the amount of retries.
     *
     */
    class RetryStrategy {

        private int retryCount;

        RetryStrategy(int retryCount) {
            this.retryCount = retryCount;
        }

        /**
         * The count is decreased before it is checked. A count of 3 returns true three times (2,
         * 1, 0) and then false.
         */
        public boolean retry() {
            retryCount--;
            return retryCount >= 0;
        }

        public int getRetryCount() {
            return retryCount;
        }
    }
}
