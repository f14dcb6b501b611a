/*
 * Declares queries about a runtime installation: its runtime and gateway versions, whether it is a
 * gateway or a unified runtime, and which agent features it supports. Several queries have an
 * overload that takes a Mule home folder or a version string.
 */
package com.garletia.agent.services;

public interface RuntimeVersionService {

  String getRuntimeVersion();

  String getRuntimeVersion(String muleHome);

  /**
   * Deprecated; the overload below reads the version from a given Mule home instead.
   */
  @Deprecated
  String getGatewayVersion();

  String getGatewayVersion(String muleHome);

  boolean isGateway();

  boolean isGateway(String muleHome);

  boolean isUnifiedRuntime();

  boolean isUnifiedRuntime(String runtimeVersion);

  boolean supportsClusteringPort();

  boolean supportsSchedulingManagement();

  boolean supportsApplicationDeploymentProperties();

  boolean supportsToolingApplicationDeploymentProperties();

  boolean supportsDataWeaveMaxCollectionSize();

  boolean supportsEncryptedCredentials(String muleVersion);

  boolean supportsExpressionSession();

  boolean supportsReducedTypeSerialization();

  boolean supportsApplicationRedeployment();
}
