/*
 * Works out which Mule runtime version is installed and whether it acts as an API gateway, either
 * for the running process (manifest version, a system property, the license) or for an
 * installation directory (jar file names under lib/mule). Versions at or above the unified runtime
 * version count as unified; there the gateway is a license entitlement, while older runtimes
 * reveal it through a version property or a gateway core jar. The directory methods chain:
 * isGateway(String) calls getGatewayVersion(String), and both first read the runtime version from
 * the jars.
 */
package org.mule;

import com.norlelio.licm.EnterpriseLicense;
import com.norlelio.licm.LicenseKeyException;
import com.norlelio.licm.LicenseManagementFactory;
import com.norlelio.licm.LicenseManager;
import com.norlelio.licm.feature.Feature;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.mule.config.MuleManifest;

public final class UnifiedRuntimeUtils
{

    /**
     * Threshold used by isUnifiedRuntime; only major, minor and incremental parts are compared, so
     * the qualifier plays no part.
     */
    public static final String MULE_UNIFIED_RUNTIME_VERSION = "3.8.0-SNAPSHOT";
    public static final String GW_LICENSE_ENTITLEMENT = "api-gateway";

    private static final String GW_VERSION_PROPERTY = "gateway.version";
    private static final String MULE_VERSION_PREFIX = "mule-core-ee-";
    private static final String GW_VERSION_PREFIX = "gateway-core-";

    private UnifiedRuntimeUtils()
    {
    }

    public static String getRuntimeVersion()
    {
        return MuleManifest.getProductVersion();
    }

    public static String getRuntimeVersion(String muleHome)
    {
        File dir = new File(muleHome, "lib/mule");
        FileFilter fileFilter = new WildcardFileFilter(MULE_VERSION_PREFIX + "*.jar");
        File[] files = dir.listFiles(fileFilter);
        // The version is the text between the prefix and the last dot, e.g. mule-core-ee-3.7.2.jar
        // gives 3.7.2. At least one matching jar must exist, and with several matches listFiles
        // gives no fixed order.
        return files[0].getName().substring(MULE_VERSION_PREFIX.length(), files[0].getName().lastIndexOf('.'));

    }

    /**
     * @deprecated use {@link #getGatewayVersion(String)} instead.
     */
    @Deprecated
    public static String getGatewayVersion()
    {
        // The entitlement check applies only to unified runtimes, so the unified test comes first.
        if (isUnifiedRuntime() && isGateway())
        {
            return getRuntimeVersion();
        }
        if (isUnifiedRuntime())
        {
            // A unified runtime that is not a gateway has no gateway module, so there is no gateway version.
            return "";
        }

        // Older runtimes expose the gateway only through this property, and an unset property
        // yields an empty string.
        String gatewayVersion = System.getProperty(GW_VERSION_PROPERTY);
        if (gatewayVersion == null)
        {
            return "";
        }
        return gatewayVersion;
    }

    public static String getGatewayVersion(String muleHome)
    {
        String runtimeVersion = getRuntimeVersion(muleHome);
        if (!isUnifiedRuntime(runtimeVersion))
        {
            File dir = new File(muleHome, "lib/mule");
            FileFilter fileFilter = new WildcardFileFilter(GW_VERSION_PREFIX + "*.jar");
            File[] files = dir.listFiles(fileFilter);
            // Unlike the no-argument variant, a missing gateway jar yields null here, not an empty
            // string.
            if (files.length == 0)
            {
                return null;
            }
            return files[0].getName().substring(GW_VERSION_PREFIX.length(), files[0].getName().lastIndexOf('.'));
        }

        if (isGateway(muleHome))
        {
            return runtimeVersion;
        }
        return null;
    }

    /**
     * Outside a unified runtime, relies on the gateway version system property being set; in a unified runtime,
     * checks the license for the gateway entitlement.
     */
    public static boolean isGateway()
    {
        if (!isUnifiedRuntime())
        {
            String gatewayVersion = System.getProperty(GW_VERSION_PROPERTY);
            return StringUtils.isNotEmpty(gatewayVersion);
        }
        return hasGatewayEntitlement();
    }

    private static boolean hasGatewayEntitlement()
    {
        try
        {
            // A license manager is created and the license validated on every call, with nothing
            // cached.
            final LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
            final EnterpriseLicense license = licenseManager.validate("mule-ee");
            // An evaluation license counts as a gateway whatever features it lists.
            return license.isEvaluation() || license.getFeatures().hasFeature(new Feature(GW_LICENSE_ENTITLEMENT, ""));
        }
        catch (LicenseKeyException e)
        {
            // an invalid license grants no entitlement
            return false;
        }
    }

    public static boolean isGateway(String muleHome)
    {
        String runtimeVersion = getRuntimeVersion(muleHome);
        if (!isUnifiedRuntime(runtimeVersion))
        {
            // Null and empty versions both count as no gateway.
            String gatewayVersion = getGatewayVersion(muleHome);
            return StringUtils.isNotEmpty(gatewayVersion);
        }

        return false;
    }

    public static boolean isUnifiedRuntime()
    {
        return isUnifiedRuntime(getRuntimeVersion());
    }

    public static boolean isUnifiedRuntime(String runtimeVersion)
    {
        final DefaultArtifactVersion unifiedRuntimeVersion = new DefaultArtifactVersion(MULE_UNIFIED_RUNTIME_VERSION);
        final DefaultArtifactVersion currentVersion = new DefaultArtifactVersion(runtimeVersion);

        // Compared part by part, the first differing part decides. E.g. 3.7.5 gives false at minor
        // 7 < 8, 4.0.0 gives true at major 4 > 3, and 3.8.0 reaches incremental 0 >= 0 and gives
        // true.
        if (currentVersion.getMajorVersion() != unifiedRuntimeVersion.getMajorVersion())
        {
            return currentVersion.getMajorVersion() > unifiedRuntimeVersion.getMajorVersion();
        }
        if (currentVersion.getMinorVersion() != unifiedRuntimeVersion.getMinorVersion())
        {
            return currentVersion.getMinorVersion() > unifiedRuntimeVersion.getMinorVersion();
        }
        return currentVersion.getIncrementalVersion() >= unifiedRuntimeVersion.getIncrementalVersion();
    }
}
