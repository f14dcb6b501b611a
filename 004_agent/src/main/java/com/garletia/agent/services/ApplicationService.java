package com.garletia.agent.services;

import com.garletia.agent.domain.deployment.Application;
import com.garletia.agent.domain.flows.Flow;
import com.garletia.agent.exception.AgentApplicationConfigurationException;
import com.garletia.agent.exception.AgentDeploymentException;
import com.garletia.agent.exception.ApplicationValidationException;
import com.garletia.agent.exception.ConcurrentDeploymentException;
import com.garletia.agent.exception.InvalidConfigurationException;
import com.garletia.agent.exception.NoSuchApplicationException;
import com.garletia.agent.exception.NoSuchComponentException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.runtime.core.api.event.EventContextService;
import org.mule.runtime.module.deployment.api.DeploymentListener;

/**
 * Interface for the application service.
 * 
 */
public interface ApplicationService extends MuleAgentService {

  /**
   * Deploys a new application using a resource path.
   * 
   * @param applicationName application name.
   * @param appResource resource path.
   * @param applicationProperties application properties.
   * @throws AgentDeploymentException if unable to setup artifact or connect to archive.
   * @throws IllegalArgumentException if an argument is null or empty.
   */
  void deploy(String applicationName, String appResource, Map<String, Map> applicationProperties)
      throws AgentDeploymentException, IllegalArgumentException, NoSuchComponentException, InvalidConfigurationException,
             ApplicationValidationException;

  /**
   * Deploys a new application using an stream.
   * 
   * @param applicationName application name.
   * @param appStream input stream path.
   * @param applicationProperties application properties.
   * @throws AgentDeploymentException if unable to setup artifact or connect to archive.
   * @throws IllegalArgumentException if an argument is null or empty.
   */
  void deploy(String applicationName, InputStream appStream, Map<String, Map> applicationProperties)
      throws AgentDeploymentException, IllegalArgumentException, NoSuchComponentException, InvalidConfigurationException,
             ApplicationValidationException;

  /**
   * Undeploys a application.
   * 
   * @param applicationName application name.
   * @throws AgentDeploymentException if unable to un-register artifact or disconnect resources.
   * @throws IllegalArgumentException if no application.
   * @throws IllegalAccessException if the application is still deploying
   */
  void undeploy(String applicationName)
       throws AgentDeploymentException, IllegalArgumentException, IllegalAccessException;

  /**
   * Redeploy a application using a resource path.
   * 
   * @param applicationName application name.
   * @param appResource resource path.
   * @param applicationProperties application properties.
   * @throws AgentDeploymentException if unable to setup artifact or connect to archive.
   * @throws IllegalArgumentException if an argument is null or empty or no application.
   */
  void redeploy(String applicationName, String appResource, Map<String, Map> applicationProperties) 
      throws AgentDeploymentException, IllegalArgumentException, NoSuchComponentException, InvalidConfigurationException,
             ApplicationValidationException;

  /**
   * Redeploy a application using a input stream.
   * 
   * @param applicationName application name.
   * @param appStream input stream.
   * @param applicationProperties application properties.
   * @throws AgentDeploymentException if unable to setup artifact or connect to archive.
   * @throws IllegalArgumentException if an argument is null or empty or no application.
   */
  void redeploy(String applicationName, InputStream appStream, Map<String, Map> applicationProperties)
      throws AgentDeploymentException, IllegalArgumentException, NoSuchComponentException, InvalidConfigurationException,
             ApplicationValidationException;

  /**
   * Redeploy a application using this application filename
   * 
   * @param applicationName application name.
   * @param applicationProperties application properties.
   * @throws AgentDeploymentException if unable to setup artifact, use input stream or connect to archive.
   * @throws IllegalArgumentException if an argument is null or empty or no application.
   */
  void redeploy(String applicationName, Map<String, Map> applicationProperties) throws AgentDeploymentException, IllegalArgumentException;

  /**
   * List the applications deployed.
   * 
   * @return list of applications.
   */
  List<Application> listApplications();
  
  /**
   * List the applications deployed.
   * 
   * @param orderingCriteria the criteria to apply to order the applications.
   * @return list of applications ordered.
   */
  List<Application> listApplications(String orderingCriteria);

  /**
   * Returns the application by name.
   * 
   * @param applicationName application name.
   * @return an application instance or null.
   */
  Application getApplication(String applicationName);

  /**
   * Returns the application by name.
   * 
   * @param applicationName application name.
   * @return an application instance or null.
   * @throws ConcurrentDeploymentException if the application is currently being deployed.
   */
  Application getApplicationSynchronized(String applicationName) throws ConcurrentDeploymentException;

  /**
   * Starts the application.
   * 
   * @param applicationName application to start.
   * @throws ConcurrentDeploymentException if the application is currently being deployed.
   * @throws IllegalArgumentException if the application argument is null, empty or unknown.
   * @throws IllegalStateException if the application is in invalid state (e.g. still deploying).
   */
  void start(String applicationName) throws ConcurrentDeploymentException, IllegalArgumentException, IllegalStateException;

  /**
   * Stops the application.
   * 
   * @param applicationName application to stop.
   * @throws ConcurrentDeploymentException if the application is currently being deployed.
   * @throws IllegalArgumentException if the application argument is null, empty or unknown.
   * @throws IllegalStateException if the application is in invalid state (e.g. still deploying).
   */
  void stop(String applicationName) throws ConcurrentDeploymentException, IllegalArgumentException, IllegalStateException;
  
  /**
   * Get the list of flows by application.
   * 
   * @param applicationName of the application.
   * @return the list of the existing flows in the application.
   * @throws IllegalArgumentException if the application argument is null, empty or unknown.
   */
  List<Flow> getFlows(String applicationName) throws IllegalArgumentException;
  
  /**
   * Stop the flow by application.
   * 
   * @param applicationName of the application.
   * @param flowName name of the flow.
   * @throws IllegalArgumentException if the application or flow argument is null, empty or unknown.
   * @throws AgentApplicationConfigurationException if the flow cannot be stopped
   */
  void stopFlow(String applicationName, String flowName) throws IllegalArgumentException, AgentApplicationConfigurationException;
  
  /**
   * Start the flow by application.
   * 
   * @param applicationName of the application.
   * @param flowName name of the flow.
   * @throws IllegalArgumentException if the application or flow argument is null, empty or unknown.
   * @throws AgentApplicationConfigurationException if the flow cannot be started
   */
  void startFlow(String applicationName, String flowName) throws IllegalArgumentException, AgentApplicationConfigurationException;

  /**
   * Gets the currently active flows that are being executed under the specified application
   * 
   * @param applicationName of the application.
   * @return the currently active flows that are being executed under the specified application
   * @throws NoSuchApplicationException if the specified application does not exist
   */
  List<EventContextService.FlowStackEntry> getCurrentlyActiveFlowStacks(String applicationName) throws NoSuchApplicationException;
  
  /**
   * Triggers the specified flow.
   * 
   * @param applicationName name of the application.
   * @param flowName name of the flow.
   */
  void triggerFlow(String applicationName, String flowName);

  /**
   * Returns the asset id configured for the application.
   * 
   * @param applicationName name of the application.
   * @return the asset id, or null if none is configured.
   */
  String getAssetId(String applicationName);

  /**
   * @return the listener that reports the runtime's deployment events of applications.
   */
  DeploymentListener getDeploymentApplicationListener();

}
