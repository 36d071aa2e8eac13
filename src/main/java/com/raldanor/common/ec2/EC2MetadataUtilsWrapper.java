/*
 * Implements the instance metadata interface by passing each call to the static lookups of the AWS
 * SDK's EC2MetadataUtils, so code written against the interface can be given another
 * implementation.
 */
package com.raldanor.common.ec2;

import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;

public class EC2MetadataUtilsWrapper implements EC2InstanceMetadata {

    @Override
    public String getType() {
        return EC2MetadataUtils.getInstanceType();
    }

    @Override
    public String getId() {
        return EC2MetadataUtils.getInstanceId();
    }

    @Override
    public String getPublicRegionId() {
        return EC2MetadataUtils.getEC2InstanceRegion();
    }
}
