/*
 * Turns a region id into an SDK Region, choosing US_EAST_1 when the id is "unknown" in any letter
 * case.
 */
package com.raldanor.common.ec2;

import software.amazon.awssdk.regions.Region;

public class RegionWithFallback {

    public Region getRegion(String publicRegionId) {
        return "unknown".equalsIgnoreCase(publicRegionId)
            ? Region.US_EAST_1
            : Region.of(publicRegionId);
    }
}
