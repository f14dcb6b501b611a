/*
 * Answers version and capability questions about the Mule runtime. The running version comes from
 * MuleManifest, while an installation at a given home directory is identified from the name of its
 * mule-core-ee jar under lib/mule. Feature checks compare a version against fixed thresholds using
 * Maven's DefaultArtifactVersion ordering. Gateway checks first decide whether the version is at
 * least 3.8.0-SNAPSHOT (unified runtime). Below that, they use the gateway.version property or a
 * gateway-core jar; at or above it, they use the api-gateway license entitlement from the injected
 * LicenseService. Redeployment support is found by reflection on DeploymentService.
 */
package com.garletia.agent.util;

import com.google.inject.Inject;
import com.garletia.agent.services.LicenseService;
import com.garletia.agent.services.RuntimeVersionService;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.module.deployment.api.DeploymentService;

/**
 * Implementation of {@link RuntimeVersionService}.
 * 
 */
@Named("internal.service.version")
@Singleton
public final class DefaultRuntimeVersionService implements RuntimeVersionService {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Thresholds carry SNAPSHOT qualifiers, and in Maven ordering a snapshot sorts just before its
   * release. So 3.8.0 and 3.8.0-SNAPSHOT both meet this threshold, while 3.7.3 does not.
   */
  public static final String MULE_UNIFIED_RUNTIME_VERSION = "3.8.0-SNAPSHOT";
  public static final String CLUSTERING_PORT_VERSION = "3.8.5-SNAPSHOT";
  public static final String MULE_4_1_0 = "4.1.0-SNAPSHOT";
  public static final String MULE_4_1_3 = "4.1.3-SNAPSHOT";
  public static final String MULE_4_1_5 = "4.1.5-SNAPSHOT";
  public static final String MULE_4_2_0 = "4.2.0-SNAPSHOT";

  public static final String GW_LICENSE_ENTITLEMENT = "api-gateway";
  private static final String GW_VERSION_PROPERTY = "gateway.version";

  private static final String MULE_VERSION_PREFIX = "mule-core-ee-";
  private static final String GW_VERSION_PREFIX = "gateway-core-";
  /**
   * Holds the injected LicenseService, used only for the gateway entitlement check.
   */
  private final LicenseService muleLicenseUtils;

  @Inject
  public DefaultRuntimeVersionService(LicenseService muleLicenseUtils) {
    this.muleLicenseUtils = muleLicenseUtils;
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#getRuntimeVersion()
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public String getRuntimeVersion() {
    return MuleManifest.getProductVersion();
  }


  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#getRuntimeVersion(java.lang.String)
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public String getRuntimeVersion(String muleHome) {
    // Lists the jars matching mule-core-ee-*.jar in muleHome/lib/mule. listFiles returns null when
    // the directory is missing or unreadable, and that case and an empty result both raise
    // IllegalStateException.
    File dir = new File(muleHome, "lib/mule");
    FileFilter fileFilter = new WildcardFileFilter(MULE_VERSION_PREFIX + "*.jar");
    File[] files = dir.listFiles(fileFilter);
    if (files == null || files.length == 0) {
      throw new IllegalStateException(String.format("Unable to read files from %s/lib/mule/", muleHome));
    }
    // Strips the 13-character prefix and the extension, so mule-core-ee-4.2.0.jar yields 4.2.0.
    // When several jars match, the first one that listFiles returns is used.
    return files[0].getName().substring(MULE_VERSION_PREFIX.length(), files[0].getName().lastIndexOf('.'));
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#getGatewayVersion()
   * @inheritDoc
   */
  // @formatter:on
  @Deprecated
  @Override
  public String getGatewayVersion() {
    // Never returns null. A unified runtime gives its own version when it is licensed for gateway
    // and an empty string when it is not. Older runtimes give the gateway.version property, or an
    // empty string when it is unset.
    if (isUnifiedRuntime() && isGateway()) {
      return getRuntimeVersion();
    } else if (isUnifiedRuntime()) {
      return "";
    } else {
      String gatewayVersion = System.getProperty(GW_VERSION_PROPERTY);
      if (gatewayVersion == null) {
        return "";
      }
      return gatewayVersion;
    }
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#getGatewayVersion(java.lang.String)
   * @inheritDoc
   */
  // @formatter:on
  @Deprecated
  @Override
  public String getGatewayVersion(String muleHome) {
    // Uses the version of the installation at muleHome, not that of the running runtime.
    String runtimeVersion = getRuntimeVersion(muleHome);

    if (!isUnifiedRuntime(runtimeVersion)) {
      File dir = new File(muleHome, "lib/mule");
      // Older installations ship a separate gateway-core jar whose name holds the version, so
      // gateway-core-2.1.0.jar yields 2.1.0. When no such jar exists, the result is null.
      FileFilter fileFilter = new WildcardFileFilter(GW_VERSION_PREFIX + "*.jar");
      final File[] files = dir.listFiles(fileFilter);
      if (files.length == 0) {
        return null;
      }
      return files[0].getName().substring(GW_VERSION_PREFIX.length(), files[0].getName().lastIndexOf('.'));
    } else {
      if (isGateway(muleHome)) {
        return runtimeVersion;
      } else {
        return null;
      }

    }

  }


  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#isGateway()
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public boolean isGateway() {
    // Before the unified runtime, any non-empty gateway.version property marks a gateway. From
    // 3.8.0 on, only the api-gateway entitlement counts.
    if (!isUnifiedRuntime()) {
      String gatewayVersion = System.getProperty(GW_VERSION_PROPERTY);
      return StringUtils.isNotEmpty(gatewayVersion);
    }
    return muleLicenseUtils.hasEntitlement(GW_LICENSE_ENTITLEMENT);
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#isGateway(java.lang.String)
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public boolean isGateway(String muleHome) {
    final String runtimeVersion = getRuntimeVersion(muleHome);
    if (!isUnifiedRuntime(runtimeVersion)) {
      // getGatewayVersion only inspects jar names on this branch and does not call back into
      // isGateway, so the two methods do not recurse.
      final String gatewayVersion = getGatewayVersion(muleHome);
      return StringUtils.isNotEmpty(gatewayVersion);
    } else {
      // a Unified Runtime installation is never reported as Gateway here
      return false;
    }
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#isUnifiedRuntime()
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public boolean isUnifiedRuntime() {
    // Reads MuleManifest again on every call.
    return isUnifiedRuntime(getRuntimeVersion());

  }

  @Override
  public boolean isUnifiedRuntime(String runtimeVersion) {
    // For example, 3.7.3 gives false and 3.8.0 gives true.
    return isVersionGreaterOrEqualThan(runtimeVersion, MULE_UNIFIED_RUNTIME_VERSION);
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#supportsClusteringPort()
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public boolean supportsClusteringPort() {
    // Clustering port support begins at 3.8.5-SNAPSHOT; the other supports checks follow the same
    // pattern with their own thresholds.
    return isCurrentVersionGreaterOrEqualThan(CLUSTERING_PORT_VERSION);
  }

  @Override
  public boolean supportsSchedulingManagement() {
    return isCurrentVersionGreaterOrEqualThan(MULE_4_1_0);
  }

  @Override
  public boolean supportsApplicationDeploymentProperties() {
    return isCurrentVersionGreaterOrEqualThan(MULE_4_1_0);
  }

  @Override
  public boolean supportsToolingApplicationDeploymentProperties() {
    return isCurrentVersionGreaterOrEqualThan(MULE_4_1_5);
  }

  @Override
  public boolean supportsDataWeaveMaxCollectionSize() {
    return isCurrentVersionGreaterOrEqualThan(MULE_4_1_3);
  }

  @Override
  public boolean supportsEncryptedCredentials(String muleVersion) {
    // Unlike the other checks, this one tests the version passed in rather than the running
    // runtime's version.
    return isVersionGreaterOrEqualThan(muleVersion, MULE_4_2_0);
  }

  @Override
  public boolean supportsExpressionSession() {
    return isCurrentVersionGreaterOrEqualThan(MULE_4_2_0);
  }

  @Override
  public boolean supportsReducedTypeSerialization() {
    return isCurrentVersionGreaterOrEqualThan(MULE_4_2_0);
  }

  private boolean isCurrentVersionGreaterOrEqualThan(String minimumVersionString) {
    return isVersionGreaterOrEqualThan(this.getRuntimeVersion(), minimumVersionString);
  }

  /**
   * Versions are compared component by component as numbers, so 4.10.0 ranks above 4.2.0, where a
   * plain string comparison would rank it below.
   */
  private boolean isVersionGreaterOrEqualThan(String runtimeVersion, String minimumVersionString) {
    DefaultArtifactVersion minimumVersion = new DefaultArtifactVersion(minimumVersionString);
    DefaultArtifactVersion currentVersion = new DefaultArtifactVersion(runtimeVersion);
    boolean isCurrentVersionGreaterOrEqualThan = currentVersion.compareTo(minimumVersion) >= 0;
    LOGGER.debug("The version {} is greater than {}? {}", runtimeVersion, minimumVersion, isCurrentVersionGreaterOrEqualThan);
    return isCurrentVersionGreaterOrEqualThan;
  }

  /**
   * Name of the DeploymentService method whose presence marks redeployment support.
   */
  private static final String REDEPLOY_METHOD_NAME = "redeploy";

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.RuntimeVersionService#supportsApplicationRedeployment()
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public boolean supportsApplicationRedeployment() {
    try {
      // Succeeds only when DeploymentService itself declares redeploy(URI, Properties).
      // getDeclaredMethod ignores inherited methods, and a lookup miss maps to false.
      DeploymentService.class.getDeclaredMethod(REDEPLOY_METHOD_NAME, URI.class, Properties.class);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
