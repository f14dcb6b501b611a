/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Starts the stand-in runtime: {@code java com.garletia.mule.runtime.standin.Launcher [MULE_HOME]}
 * (else the MULE_HOME environment variable). Exits with 1 if the plug-in cannot start, 0 if it is
 * disabled, otherwise runs until stopped (Ctrl-C, or a stop request of the plug-in).
 */
public final class Launcher {

  private Launcher() {}

  /** Runs the start sequence over {@code muleHome}; see {@link StandInRuntime}. */
  public static StandInRuntime start(File muleHome) throws Exception {
    StandInRuntime runtime = new StandInRuntime(muleHome);
    runtime.boot();
    return runtime;
  }

  /** Runs the start sequence up to the plug-in's start(), which is left to the caller. */
  public static StandInRuntime load(File muleHome) throws Exception {
    StandInRuntime runtime = new StandInRuntime(muleHome);
    runtime.prepare();
    return runtime;
  }

  public static void main(String[] args) throws InterruptedException {
    String home = args.length > 0 ? args[0] : System.getenv("MULE_HOME");
    if (home == null || home.isBlank()) {
      System.err.println("Usage: Launcher <MULE_HOME> (or set the MULE_HOME environment variable)");
      System.exit(2);
    }
    // The runtime's own logging: information and up.
    Configurator.setRootLevel(Level.INFO);
    StandInRuntime runtime;
    try {
      runtime = start(new File(home));
    } catch (Exception e) {
      System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
      System.exit(1);
      return;
    }
    if (runtime.isPluginDisabled()) {
      System.exit(0);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(runtime::stop, "mule-shutdown"));
    runtime.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    System.exit(runtime.getExitCode());
  }
}
