/*
 * Describes an instance by type, id and public region id.
 */
package com.raldanor.common.ec2;

public interface EC2InstanceMetadata {

    String getType();

    String getId();

    String getPublicRegionId();
}
