/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.module.deployment.api;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.domain.Domain;

/**
 * Deploys applications into the runtime's apps folder. Failures are unchecked
 * ({@link org.mule.runtime.deployment.model.api.DeploymentException}).
 */
public interface DeploymentService {

  /** Held by every deployment operation; callers may hold it to group several operations. */
  ReentrantLock getLock();

  void addDeploymentListener(DeploymentListener listener);

  void removeDeploymentListener(DeploymentListener listener);

  void addStartupListener(StartupListener listener);

  /** The application of that name, or null. */
  Application findApplication(String appName);

  List<Application> getApplications();

  /** The domains the applications belong to. */
  Collection<Domain> getDomains();

  /** The applications that belong to the named domain. */
  Collection<Application> findDomainApplications(String domain);

  /** Deploys the application at the URI (an archive, a folder or a single configuration file). */
  void deploy(URI appArchiveUri);

  void deploy(URI appArchiveUri, Properties appProperties);

  void undeploy(String appName);

  void redeploy(String appName);

  void redeploy(String appName, Properties appProperties);

  void redeploy(URI archiveUri, Properties appProperties);
}
