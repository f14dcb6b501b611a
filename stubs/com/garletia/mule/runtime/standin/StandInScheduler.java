/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;

/**
 * A scheduled thread pool with a fixed number of named daemon threads and a bounded queue. Every
 * submission (execute, submit, schedule...) goes through one of the schedule methods, which check
 * the queue first.
 */
public class StandInScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

  private final String name;
  private final int queueSize;
  private final boolean waitAllowed;

  public StandInScheduler(String name, int threads, int queueSize, boolean waitAllowed) {
    super(threads, threadFactory(name));
    this.name = name;
    this.queueSize = queueSize;
    this.waitAllowed = waitAllowed;
    setRemoveOnCancelPolicy(true);
  }

  private static ThreadFactory threadFactory(String name) {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, name + "." + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }

  public String getName() {
    return name;
  }

  /** With a full queue: waits for room if waiting is allowed, otherwise refuses the task. */
  private void awaitRoom() {
    while (getQueue().size() >= queueSize && !isShutdown()) {
      if (!waitAllowed) {
        throw new RejectedExecutionException("Scheduler '" + name + "' already has " + queueSize + " tasks waiting");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RejectedExecutionException("Interrupted while waiting for room in scheduler '" + name + "'", e);
      }
    }
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    awaitRoom();
    return super.schedule(command, delay, unit);
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    awaitRoom();
    return super.schedule(callable, delay, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    awaitRoom();
    return super.scheduleAtFixedRate(command, initialDelay, period, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    awaitRoom();
    return super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
  }

  @Override
  public String toString() {
    return "StandInScheduler{" + name + ", threads=" + getCorePoolSize() + ", waiting=" + getQueue().size() + "}";
  }
}
