/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.container.api.CoreExtensionsAware;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import org.mule.runtime.module.tooling.api.ToolingServiceAware;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManagerAware;

/**
 * A running stand-in runtime over one MULE_HOME: the plug-in and the services handed to it. Built
 * by {@link Launcher#start(File)}.
 */
public final class StandInRuntime {

  public static final String PLUGIN_CLASS = "com.garletia.agent.AgentPlugin";
  /** Where the setup program installs the plug-in (-I, -S, -H). */
  public static final String PLUGIN_FOLDER = "server-plugins/mule-agent-plugin";
  private static final String AGENT_PACKAGE = "com.garletia.agent";

  private static final Logger LOGGER = LogManager.getLogger(StandInRuntime.class);

  private final File muleHome;
  private final StandInMuleInstanceManager muleInstanceManager = new StandInMuleInstanceManager(this);
  private final CountDownLatch terminated = new CountDownLatch(1);
  private volatile int exitCode;
  private MulePlugin plugin;
  private StandInDeploymentService deploymentService;
  private StandInSchedulerService schedulerService;
  private StandInServiceRepository serviceRepository;
  private StandInToolingService toolingService;
  private boolean pluginDisabled;
  private boolean running;

  StandInRuntime(File muleHome) {
    this.muleHome = muleHome.getAbsoluteFile();
  }

  /**
   * The start sequence: {@link #prepare()}, the plug-in started, then the deployment service (apps/
   * deployed, startup listeners told). If the plug-in fails, it is stopped and disposed, the
   * services too, and the error is thrown.
   */
  synchronized void boot() throws Exception {
    prepare();
    if (pluginDisabled) {
      return;
    }
    try {
      plugin.start();
    } catch (Exception e) {
      running = false;
      stopPlugin();
      schedulerService.stop();
      throw e;
    }
    deploymentService.start();
  }

  /**
   * The part of the start sequence before the plug-in's start(): folders, services, the plug-in
   * created, asked whether it is disabled, given the services and initialised.
   */
  synchronized void prepare() throws Exception {
    System.setProperty("mule.home", muleHome.getPath());
    // As the runtime's start script does: the base folder (a disk buffer's default place).
    System.setProperty("mule.base", muleHome.getPath());
    File appsDir = new File(muleHome, "apps");
    appsDir.mkdirs();
    new File(muleHome, "conf").mkdirs();
    schedulerService = new StandInSchedulerService();
    serviceRepository = new StandInServiceRepository(List.of(schedulerService));
    toolingService = new StandInToolingService();
    deploymentService = new StandInDeploymentService(appsDir);
    try {
      plugin = (MulePlugin) Class.forName(PLUGIN_CLASS, true, pluginClassLoader()).getDeclaredConstructor().newInstance();
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
    pluginDisabled = plugin.isDisabledOnEnvironment();
    if (pluginDisabled) {
      LOGGER.warn("The plug-in {} is disabled on this environment and is not started", PLUGIN_CLASS);
      return;
    }
    try {
      if (plugin instanceof CoreExtensionsAware) {
        List<MuleCoreExtension> coreExtensions = new ArrayList<>();
        if (plugin instanceof MuleCoreExtension) {
          coreExtensions.add((MuleCoreExtension) plugin);
        }
        ((CoreExtensionsAware) plugin).setCoreExtensions(coreExtensions);
      }
      if (plugin instanceof DeploymentServiceAware) {
        ((DeploymentServiceAware) plugin).setDeploymentService(deploymentService);
      }
      if (plugin instanceof ToolingServiceAware) {
        ((ToolingServiceAware) plugin).setToolingService(toolingService);
      }
      injectServiceRepository();
      if (plugin instanceof MuleInstanceManagerAware) {
        ((MuleInstanceManagerAware) plugin).setMuleInstanceManager(muleInstanceManager);
      }
      plugin.initialise();
      running = true;
    } catch (Exception e) {
      stopPlugin();
      schedulerService.stop();
      throw e;
    }
  }

  /**
   * As the runtime loads a server plug-in: a class loader of its own over the folder that the setup
   * program installs it in, whose parent shows the runtime and the libraries but not the agent's
   * own classes, which the launcher's class path may hold too. Without an installed plug-in, the
   * launcher's class path.
   */
  private ClassLoader pluginClassLoader() throws MalformedURLException {
    ClassLoader runtimeLoader = StandInRuntime.class.getClassLoader();
    File folder = new File(muleHome, PLUGIN_FOLDER);
    if (!new File(folder, PLUGIN_CLASS.replace('.', '/') + ".class").isFile()) {
      return runtimeLoader;
    }
    ClassLoader withoutTheAgent = new ClassLoader(runtimeLoader) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith(AGENT_PACKAGE + ".")) {
          throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
      }

      @Override
      public URL getResource(String name) {
        return isAgents(name) ? null : super.getResource(name);
      }

      @Override
      public Enumeration<URL> getResources(String name) throws IOException {
        return isAgents(name) ? Collections.emptyEnumeration() : super.getResources(name);
      }

      private boolean isAgents(String resource) {
        return resource.startsWith(AGENT_PACKAGE.replace('.', '/') + "/")
            || resource.startsWith("META-INF/services/" + AGENT_PACKAGE + ".");
      }
    };
    URLClassLoader pluginLoader = new URLClassLoader(new URL[] {folder.toURI().toURL()}, withoutTheAgent);
    // As the runtime gives each artifact a logging context of its own, with conf/log4j2.xml: else
    // the plug-in's loggers would fall back to the runtime's context.
    LogManager.getContext(pluginLoader, false, null, new File(muleHome, "conf/log4j2.xml").toURI());
    return pluginLoader;
  }

  /** Calls every public {@code @Inject} setter of the plug-in that takes a ServiceRepository. */
  private void injectServiceRepository() throws Exception {
    for (Method method : plugin.getClass().getMethods()) {
      if (method.isAnnotationPresent(Inject.class) && method.getParameterCount() == 1
          && method.getParameterTypes()[0].isInstance(serviceRepository)) {
        try {
          method.invoke(plugin, serviceRepository);
        } catch (InvocationTargetException e) {
          throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
      }
    }
  }

  /**
   * Stops and disposes the plug-in, then the applications and the schedulers. Does nothing if not
   * running (prepared, or booted).
   */
  public synchronized void stop() {
    if (!running) {
      return;
    }
    running = false;
    stopPlugin();
    deploymentService.stop();
    schedulerService.stop();
  }

  private void stopPlugin() {
    try {
      plugin.stop();
    } catch (MuleException | RuntimeException e) {
      LOGGER.warn("The plug-in failed to stop", e);
    }
    try {
      plugin.dispose();
    } catch (RuntimeException e) {
      LOGGER.warn("The plug-in failed to dispose", e);
    }
  }

  /** Stops, then runs the start sequence again with a new plug-in; if that fails, terminates with 1. */
  public synchronized void restart() {
    stop();
    try {
      boot();
    } catch (Exception e) {
      System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
      exitCode = 1;
      terminated.countDown();
    }
  }

  /** Stops and marks the runtime terminated with the exit code. */
  void terminate(int exitCode) {
    stop();
    this.exitCode = exitCode;
    terminated.countDown();
  }

  /** Waits until the runtime is terminated (by the instance manager); true if it is. */
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return terminated.await(timeout, unit);
  }

  public int getExitCode() {
    return exitCode;
  }

  public synchronized boolean isRunning() {
    return running;
  }

  public synchronized boolean isPluginDisabled() {
    return pluginDisabled;
  }

  public File getMuleHome() {
    return muleHome;
  }

  public synchronized MulePlugin getPlugin() {
    return plugin;
  }

  public synchronized StandInDeploymentService getDeploymentService() {
    return deploymentService;
  }

  public synchronized StandInSchedulerService getSchedulerService() {
    return schedulerService;
  }

  public synchronized StandInServiceRepository getServiceRepository() {
    return serviceRepository;
  }

  public synchronized StandInToolingService getToolingService() {
    return toolingService;
  }

  public StandInMuleInstanceManager getMuleInstanceManager() {
    return muleInstanceManager;
  }
}
