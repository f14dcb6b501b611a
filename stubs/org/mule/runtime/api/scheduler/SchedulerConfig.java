/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.scheduler;

/** Immutable settings of a custom scheduler; each {@code with} method returns a changed copy. */
public final class SchedulerConfig {

  private final Integer maxConcurrentTasks;
  private final Boolean waitAllowed;
  private final String schedulerName;

  private SchedulerConfig(Integer maxConcurrentTasks, Boolean waitAllowed, String schedulerName) {
    this.maxConcurrentTasks = maxConcurrentTasks;
    this.waitAllowed = waitAllowed;
    this.schedulerName = schedulerName;
  }

  /** Settings with nothing set: the service then chooses. */
  public static SchedulerConfig config() {
    return new SchedulerConfig(null, null, null);
  }

  /** How many tasks may run at the same time (the number of threads). */
  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    if (maxConcurrentTasks < 1) {
      throw new IllegalArgumentException("maxConcurrentTasks must be at least 1, was " + maxConcurrentTasks);
    }
    return new SchedulerConfig(maxConcurrentTasks, waitAllowed, schedulerName);
  }

  /** Whether a caller submitting to a full queue waits for room instead of being rejected. */
  public SchedulerConfig withWaitAllowed(boolean waitAllowed) {
    return new SchedulerConfig(maxConcurrentTasks, waitAllowed, schedulerName);
  }

  /** The name of the scheduler, also the prefix of its thread names. */
  public SchedulerConfig withName(String schedulerName) {
    return new SchedulerConfig(maxConcurrentTasks, waitAllowed, schedulerName);
  }

  /** Null when not set. */
  public Integer getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }

  /** Null when not set. */
  public Boolean getWaitAllowed() {
    return waitAllowed;
  }

  /** Null when not set. */
  public String getSchedulerName() {
    return schedulerName;
  }
}
