/*
 * Reports runtime version and gateway facts, either for the running runtime (from MuleManifest) or
 * for a Mule home on disk (from the mule-core-ee jar name under lib/mule). Versions at or above
 * 3.8.0-SNAPSHOT count as unified runtime. There, the running runtime's gateway status comes from
 * the injected LicenseService's "api-gateway" entitlement. Older runtimes rely on the
 * gateway.version system property or a gateway-core jar. Every comparison uses Maven artifact
 * version ordering.
 */
package com.garletia.agent.util;

import com.google.inject.Inject;
import com.garletia.agent.services.LicenseService;
import com.garletia.agent.services.RuntimeVersionService;

import java.io.File;
import java.io.FileFilter;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.mule.config.MuleManifest;

/**
 * Provide information about features provided by Mule runtime versions
 *
 */

@Named("internal.service.version")
@Singleton
public final class DefaultRuntimeVersionService implements RuntimeVersionService {

  /**
   * Under Maven ordering a SNAPSHOT sorts before its release, so both 3.8.0-SNAPSHOT and 3.8.0
   * count as unified, while 3.7.9 does not.
   */
  public static final String MULE_UNIFIED_RUNTIME_VERSION = "3.8.0-SNAPSHOT";
  public static final String CLUSTERING_PORT_VERSION = "3.8.5-SNAPSHOT";
  public static final String GW_LICENSE_ENTITLEMENT = "api-gateway";

  private static final String GW_VERSION_PROPERTY = "gateway.version";
  private static final String MULE_VERSION_PREFIX = "mule-core-ee-";
  private static final String GW_VERSION_PREFIX = "gateway-core-";

  private final LicenseService muleLicenseUtils;

  @Inject
  public DefaultRuntimeVersionService(LicenseService muleLicenseUtils) {
    this.muleLicenseUtils = muleLicenseUtils;
  }

  @Override
  public String getRuntimeVersion() {
    return MuleManifest.getProductVersion();
  }

  @Override
  public String getRuntimeVersion(final String muleHome) {
    File dir = new File(muleHome, "lib/mule");
    FileFilter fileFilter = new WildcardFileFilter("mule-core-ee-*.jar");
    File[] files = dir.listFiles(fileFilter);
    // Uses the first matching jar in listing order, e.g. "mule-core-ee-3.8.1.jar" drops the
    // 13-character prefix and everything from the last dot, giving "3.8.1".
    return files[0].getName().substring(MULE_VERSION_PREFIX.length(), files[0].getName().lastIndexOf('.'));
  }

  @Override
  @Deprecated
  public String getGatewayVersion() {
    // Unified with the entitlement yields the runtime version, unified without it yields "", and
    // older runtimes yield the property or "" when it is unset.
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

  @Override
  @Deprecated
  public String getGatewayVersion(final String muleHome) {
    String runtimeVersion = getRuntimeVersion(muleHome);
    // Below unified, the version comes from a gateway-core jar, e.g. "gateway-core-2.1.0.jar"
    // gives "2.1.0", or null when no such jar exists.
    if (!isUnifiedRuntime(runtimeVersion)) {
      File dir = new File(muleHome, "lib/mule");
      FileFilter fileFilter = new WildcardFileFilter(GW_VERSION_PREFIX + "*.jar");
      File[] files = dir.listFiles(fileFilter);
      if (files.length == 0) {
        return null;
      }
      return files[0].getName().substring(GW_VERSION_PREFIX.length(), files[0].getName().lastIndexOf('.'));
    } else {
      // isGateway(muleHome) answers false for unified runtimes, so this branch returns null.
      if (isGateway(muleHome)) {
        return runtimeVersion;
      } else {
        return null;
      }
    }
  }

  @Override
  public boolean isGateway() {
    if (!isUnifiedRuntime()) {
      String gatewayVersion = System.getProperty(GW_VERSION_PROPERTY);
      return StringUtils.isNotEmpty(gatewayVersion);
    } else {
      // since 3.8.0 GW is a license entitlement in EE runtime
      return muleLicenseUtils.hasEntitlement(GW_LICENSE_ENTITLEMENT);
    }
  }

  @Override
  public boolean isGateway(final String muleHome) {
    String runtimeVersion = getRuntimeVersion(muleHome);
    if (!isUnifiedRuntime(runtimeVersion)) {
      // No call loop: this call only happens below unified, where getGatewayVersion(muleHome)
      // never calls back into isGateway.
      String gatewayVersion = getGatewayVersion(muleHome);
      return StringUtils.isNotEmpty(gatewayVersion);
    } else {
      return false;
    }
  }

  @Override
  public boolean isUnifiedRuntime() {
    return isUnifiedRuntime(getRuntimeVersion());
  }

  @Override
  public boolean isUnifiedRuntime(final String runtimeVersion) {
    DefaultArtifactVersion unifiedRuntimeVersion = new DefaultArtifactVersion(MULE_UNIFIED_RUNTIME_VERSION);
    DefaultArtifactVersion currentVersion = new DefaultArtifactVersion(runtimeVersion);

    // compareTo of zero or more means the version is at or above the threshold.
    return currentVersion.compareTo(unifiedRuntimeVersion) >= 0;
  }

  @Override
  public boolean supportsClusteringPort() {
    // For example 3.8.4 is below the threshold, while 3.8.5-SNAPSHOT, 3.8.5 and later qualify.
    DefaultArtifactVersion minimumVersion = new DefaultArtifactVersion(CLUSTERING_PORT_VERSION);
    DefaultArtifactVersion currentVersion = new DefaultArtifactVersion(getRuntimeVersion());

    return currentVersion.compareTo(minimumVersion) >= 0;
  }

}
