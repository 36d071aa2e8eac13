/*
 * Gathers all its values once, in the constructor, and the getters return them unchanged. The
 * instance type and region come from the metadata interface, with a failed lookup turned into
 * "unknown". The instance UID is a hash of the region and the instance id. The version and build
 * come from Version, and the operating system text comes from the system properties passed in.
 */
package com.raldanor.common.ec2.usagetracking;

import com.raldanor.common.ec2.EC2InstanceMetadata;
import com.raldanor.common.utils.EFSystemProperties;
import com.raldanor.common.utils.Version;

import org.apache.commons.codec.digest.DigestUtils;

public class S3RequestCustomParameters {

    public static final String UNKNOWN = "unknown";

    private String instanceType;
    private String efVersion;
    private String operatingSystem;
    private String efBuildNumber;
    private String efInstanceUID;
    private String publicRegionId;

    public S3RequestCustomParameters(EC2InstanceMetadata ec2InstanceMetadata, EFSystemProperties systemProperties) {
        this.instanceType = sanitizeInstanceType(ec2InstanceMetadata);
        // MD5 hex of "region,id"; when both lookups fail this is the hash of "unknown,unknown", so
        // every such instance shares one UID.
        this.efInstanceUID = DigestUtils.md5Hex(
            String.format("%s,%s",
                sanitizePublicRegionId(ec2InstanceMetadata), sanitizeInstanceId(ec2InstanceMetadata)
            )
        );
        this.efVersion = Version.RELEASE;
        // Example: name Linux, version 5.10, arch amd64 give "Linux (5.10 amd64)"; a missing
        // property appears as whatever getProperty returns.
        this.operatingSystem = String.format(
            "%s (%s %s)",
            systemProperties.getProperty("os.name"),
            systemProperties.getProperty("os.version"),
            systemProperties.getProperty("os.arch")
        );
        this.efBuildNumber = Version.VERSION;
        // Queries the region a second time instead of reusing the value hashed above, so both go
        // through the same null and exception handling.
        this.publicRegionId = sanitizePublicRegionId(ec2InstanceMetadata);
    }

    /**
     * Only an exception becomes "unknown"; a null type is stored as null.
     */
    private String sanitizeInstanceType(EC2InstanceMetadata ec2InstanceMetadata) {
        try {
            return ec2InstanceMetadata.getType();
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private String sanitizeInstanceId(EC2InstanceMetadata ec2InstanceMetadata) {
        try {
            return ec2InstanceMetadata.getId();
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * Unlike the type and id helpers, this also maps a null region to "unknown".
     */
    private String sanitizePublicRegionId(EC2InstanceMetadata ec2InstanceMetadata) {
        try {
            String publicRegionId = ec2InstanceMetadata.getPublicRegionId();
            return publicRegionId == null
                    ? UNKNOWN
                    : publicRegionId;
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    public String getInstanceType() {
        return instanceType;
    }

    public String getEfVersion() {
        return efVersion;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getEfBuildNumber() {
        return efBuildNumber;
    }

    public String getEfInstanceUID() {
        return efInstanceUID;
    }

    public String getPublicRegionId() {
        return publicRegionId;
    }
}
