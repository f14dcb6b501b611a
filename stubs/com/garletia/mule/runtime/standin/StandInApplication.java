/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import static org.mule.runtime.core.api.context.notification.MuleContextNotification.CONTEXT_DISPOSED;
import static org.mule.runtime.core.api.context.notification.MuleContextNotification.CONTEXT_INITIALISED;
import static org.mule.runtime.core.api.context.notification.MuleContextNotification.CONTEXT_STARTED;
import static org.mule.runtime.core.api.context.notification.MuleContextNotification.CONTEXT_STOPPED;
import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.CREATED;
import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.DEPLOYMENT_FAILED;
import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.DESTROYED;
import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.INITIALISED;
import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.STARTED;
import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.STOPPED;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationStatus;
import org.mule.runtime.deployment.model.api.domain.Domain;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An application deployed from a folder under apps/. Its flows are the {@code <flow name="...">}
 * elements directly under the {@code <mule>} root of its XML configuration files: *.xml at the
 * folder's root and any *.xml under src/main/mule/ or mule/. {@code ${key}} in a flow's name or
 * initialState is replaced by the deployment property, or else the system property, of that key.
 * The domain is the {@code domain} key of mule-deploy.properties at the root, "default" if absent.
 */
public class StandInApplication implements Application {

  public static final String MULE_CONTEXT = "_muleContext";
  public static final String EVENT_CONTEXT_SERVICE = "_muleEventContextService";
  public static final String STATISTICS = "_muleStatistics";
  public static final String NOTIFICATION_LISTENER_REGISTRY = "_muleNotificationListenerRegistry";
  public static final String DEFAULT_DOMAIN = "default";

  private static final List<String> CONFIG_FOLDERS = List.of("src/main/mule", "mule");
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

  private final String name;
  private final File folder;
  private final Properties properties;
  private final StandInDeploymentService deploymentService;
  private final StandInRegistry registry = new StandInRegistry();
  private final StandInNotificationListenerRegistry notificationListeners = new StandInNotificationListenerRegistry();
  private final StandInMuleContext muleContext = new StandInMuleContext(this);
  private final Map<String, StandInFlow> flows = new LinkedHashMap<>();
  private volatile ApplicationStatus status = CREATED;
  private volatile String domainName = DEFAULT_DOMAIN;
  private volatile URLClassLoader classLoader;

  StandInApplication(String name, File folder, Properties properties, StandInDeploymentService deploymentService) {
    this.name = name;
    this.folder = folder;
    this.properties = properties;
    this.deploymentService = deploymentService;
    registry.registerObject(MULE_CONTEXT, muleContext);
    registry.registerObject(EVENT_CONTEXT_SERVICE, new StandInEventContextService());
    registry.registerObject(NOTIFICATION_LISTENER_REGISTRY, notificationListeners);
    registry.registerObject(STATISTICS, new AllStatistics());
  }

  /** Builds the class loader (the folder, classes/ and lib/*.jar) and reads the domain. */
  synchronized void create() throws IOException {
    List<URL> urls = new ArrayList<>();
    urls.add(folder.toURI().toURL());
    File classes = new File(folder, "classes");
    if (classes.isDirectory()) {
      urls.add(classes.toURI().toURL());
    }
    File[] jars = new File(folder, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
    if (jars != null) {
      for (File jar : jars) {
        urls.add(jar.toURI().toURL());
      }
    }
    classLoader = new URLClassLoader("app-" + name, urls.toArray(new URL[0]), StandInApplication.class.getClassLoader());
    File deployProperties = new File(folder, "mule-deploy.properties");
    if (deployProperties.isFile()) {
      Properties deploy = new Properties();
      try (InputStream in = new FileInputStream(deployProperties)) {
        deploy.load(in);
      }
      domainName = deploy.getProperty("domain", "").trim().isEmpty() ? DEFAULT_DOMAIN : deploy.getProperty("domain").trim();
    }
  }

  /** Reads the flows from the configuration and registers them; status INITIALISED. */
  synchronized void initialise() throws Exception {
    for (StandInFlow flow : readFlows()) {
      flows.put(flow.getName(), flow);
      registry.registerObject(flow.getName(), flow);
    }
    status = INITIALISED;
    fireNotification(new MuleContextNotification(muleContext, CONTEXT_INITIALISED, domainName));
  }

  /**
   * Starts the flows whose initial state is "started"; status STARTED; tells the deployment
   * listeners (onArtifactStarted). Allowed from INITIALISED or STOPPED.
   */
  @Override
  public void start() {
    synchronized (this) {
      if (status != INITIALISED && status != STOPPED) {
        throw new IllegalStateException("Application '" + name + "' cannot be started, its status is " + status);
      }
      for (StandInFlow flow : flows.values()) {
        if ("started".equals(flow.getInitialState())) {
          flow.start();
        }
      }
      status = STARTED;
    }
    fireNotification(new MuleContextNotification(muleContext, CONTEXT_STARTED, domainName));
    deploymentService.fireDeploymentEvent(listener -> listener.onArtifactStarted(name, registry));
  }

  /**
   * Stops every flow; status STOPPED; tells the deployment listeners (onArtifactStopped). Does
   * nothing if already stopped; allowed only from STARTED otherwise.
   */
  @Override
  public void stop() {
    synchronized (this) {
      if (status == STOPPED) {
        return;
      }
      if (status != STARTED) {
        throw new IllegalStateException("Application '" + name + "' cannot be stopped, its status is " + status);
      }
      flows.values().forEach(StandInFlow::stop);
      status = STOPPED;
    }
    fireNotification(new MuleContextNotification(muleContext, CONTEXT_STOPPED, domainName));
    deploymentService.fireDeploymentEvent(listener -> listener.onArtifactStopped(name, registry));
  }

  /** Releases the application: status DESTROYED, class loader closed. */
  synchronized void dispose() {
    boolean wasRunning = status != CREATED && status != DEPLOYMENT_FAILED;
    flows.values().forEach(StandInFlow::stop);
    status = DESTROYED;
    if (wasRunning) {
      fireNotification(new MuleContextNotification(muleContext, CONTEXT_DISPOSED, domainName));
    }
    closeClassLoader();
  }

  /** The deployment failed: status DEPLOYMENT_FAILED, flows stopped, class loader closed. */
  synchronized void fail() {
    flows.values().forEach(StandInFlow::stop);
    status = DEPLOYMENT_FAILED;
    closeClassLoader();
  }

  private void closeClassLoader() {
    try {
      if (classLoader != null) {
        classLoader.close();
      }
    } catch (IOException e) {
      // nothing left to release
    }
  }

  private List<StandInFlow> readFlows() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setExpandEntityReferences(false);
    List<StandInFlow> found = new ArrayList<>();
    Set<String> names = new HashSet<>();
    for (File config : configFiles()) {
      Element root = factory.newDocumentBuilder().parse(config).getDocumentElement();
      if (!"mule".equals(root.getLocalName())) {
        continue;
      }
      for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node instanceof Element && "flow".equals(node.getLocalName())) {
          Element element = (Element) node;
          String flowName = resolve(element.getAttribute("name")).trim();
          if (flowName.isEmpty()) {
            throw new IllegalArgumentException(config + ": a flow has no name");
          }
          if (!names.add(flowName)) {
            throw new IllegalArgumentException(config + ": flow '" + flowName + "' is defined more than once");
          }
          String state = element.hasAttribute("initialState")
              ? resolve(element.getAttribute("initialState")).trim().toLowerCase(Locale.ROOT) : "started";
          if (!state.equals("started") && !state.equals("stopped")) {
            throw new IllegalArgumentException(config + ": flow '" + flowName + "' has initialState '" + state
                + "', expected 'started' or 'stopped'");
          }
          found.add(new StandInFlow(flowName, state, this));
        }
      }
    }
    return found;
  }

  private List<File> configFiles() throws IOException {
    List<File> files = new ArrayList<>();
    File[] atRoot = folder.listFiles((dir, name) -> name.endsWith(".xml"));
    if (atRoot != null) {
      files.addAll(Stream.of(atRoot).filter(File::isFile).sorted().collect(Collectors.toList()));
    }
    for (String configFolder : CONFIG_FOLDERS) {
      Path path = new File(folder, configFolder).toPath();
      if (Files.isDirectory(path)) {
        try (Stream<Path> walk = Files.walk(path)) {
          walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".xml")).sorted()
              .forEach(p -> files.add(p.toFile()));
        }
      }
    }
    return files;
  }

  private String resolve(String value) {
    Matcher matcher = PLACEHOLDER.matcher(value);
    StringBuilder resolved = new StringBuilder();
    while (matcher.find()) {
      String key = matcher.group(1);
      // A key found in neither the deployment properties nor the system properties is left in the
      // text as ${key} in this stub, whereas Mule 4 fails the deployment on a property placeholder
      // it cannot resolve.
      String replacement = properties.getProperty(key, System.getProperty(key));
      matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
    }
    matcher.appendTail(resolved);
    return resolved.toString();
  }

  void fireNotification(Notification notification) {
    notificationListeners.fireNotification(notification);
  }

  @Override
  public String getArtifactName() {
    return name;
  }

  /** Never null: holds the context, event context service and listener registry from creation, the flows from initialisation. */
  @Override
  public StandInRegistry getRegistry() {
    return registry;
  }

  /** The application's class loader, or the runtime's before the application is created. */
  @Override
  public ArtifactClassLoader getArtifactClassLoader() {
    return () -> {
      URLClassLoader loader = classLoader;
      return loader != null ? loader : StandInApplication.class.getClassLoader();
    };
  }

  @Override
  public ApplicationStatus getStatus() {
    return status;
  }

  @Override
  public Domain getDomain() {
    return new NamedDomain(domainName);
  }

  public MuleContext getMuleContext() {
    return muleContext;
  }

  /** The folder under apps/ the application runs from. */
  public File getFolder() {
    return folder;
  }

  /** A copy of the properties it was deployed with. */
  public Properties getDeploymentProperties() {
    Properties copy = new Properties();
    copy.putAll(properties);
    return copy;
  }

  public synchronized List<Flow> getFlows() {
    return new ArrayList<>(flows.values());
  }

  public StandInNotificationListenerRegistry getNotificationListenerRegistry() {
    return notificationListeners;
  }

  @Override
  public String toString() {
    return "Application{" + name + ", " + status + "}";
  }

  private record NamedDomain(String name) implements Domain {

    @Override
    public String getArtifactName() {
      return name;
    }
  }
}
