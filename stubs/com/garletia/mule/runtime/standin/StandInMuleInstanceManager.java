/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;

/**
 * Stops or restarts the runtime on request of the plug-in. The work runs on a thread of its own, so
 * the calling plug-in thread is not stopped from within; {@link #awaitLastRequest(long)} waits for it.
 */
public class StandInMuleInstanceManager implements MuleInstanceManager {

  private static final Logger LOGGER = LogManager.getLogger(StandInMuleInstanceManager.class);

  private final StandInRuntime runtime;
  private volatile Thread worker;

  StandInMuleInstanceManager(StandInRuntime runtime) {
    this.runtime = runtime;
  }

  /** Stops the plug-in (stop, dispose) and the runtime; the runtime then terminates with the exit code. */
  @Override
  public void stop(int exitCode) {
    run("stop", () -> runtime.terminate(exitCode));
  }

  /** Stops the runtime and starts it again, with a new plug-in instance. */
  @Override
  public void restart() {
    run("restart", runtime::restart);
  }

  /** Waits up to {@code millis} (0: for ever) for the last stop or restart to finish; true if it did. */
  public boolean awaitLastRequest(long millis) throws InterruptedException {
    Thread thread = worker;
    if (thread != null) {
      thread.join(millis);
      return !thread.isAlive();
    }
    return true;
  }

  private synchronized void run(String action, Runnable work) {
    Thread thread = new Thread(() -> {
      try {
        work.run();
      } catch (RuntimeException e) {
        LOGGER.error("Runtime {} failed", action, e);
      }
    }, "mule-instance-manager-" + action);
    worker = thread;
    thread.start();
  }
}
