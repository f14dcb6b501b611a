/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

/** Hands out {@link StandInScheduler}s and shuts them all down on {@link #stop()}. */
public class StandInSchedulerService implements SchedulerService {

  private final List<StandInScheduler> schedulers = new CopyOnWriteArrayList<>();
  private final AtomicInteger unnamed = new AtomicInteger();

  @Override
  public String getName() {
    return "SchedulerService";
  }

  /**
   * A scheduler with {@code maxConcurrentTasks} threads (default: the number of processors), named
   * after the configured name, refusing (or, with wait allowed, holding back) submissions while
   * {@code queueSize} tasks are waiting.
   */
  @Override
  public Scheduler customScheduler(SchedulerConfig config, int queueSize) {
    if (queueSize < 1) {
      throw new IllegalArgumentException("queueSize must be at least 1, was " + queueSize);
    }
    int threads = config.getMaxConcurrentTasks() != null ? config.getMaxConcurrentTasks()
        : Runtime.getRuntime().availableProcessors();
    String name = config.getSchedulerName() != null ? config.getSchedulerName()
        : "custom-scheduler-" + unnamed.incrementAndGet();
    StandInScheduler scheduler =
        new StandInScheduler(name, threads, queueSize, Boolean.TRUE.equals(config.getWaitAllowed()));
    schedulers.removeIf(ExecutorService::isShutdown);
    schedulers.add(scheduler);
    return scheduler;
  }

  /** The schedulers handed out and not yet shut down. */
  public List<Scheduler> getSchedulers() {
    List<Scheduler> live = new ArrayList<>();
    for (StandInScheduler scheduler : schedulers) {
      if (!scheduler.isShutdown()) {
        live.add(scheduler);
      }
    }
    return live;
  }

  /** Shuts down every scheduler handed out, interrupting running tasks. */
  public void stop() {
    for (StandInScheduler scheduler : schedulers) {
      scheduler.shutdownNow();
    }
    schedulers.clear();
  }
}
