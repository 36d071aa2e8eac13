/*
 * Gives S3RequestCustomParameters a stub metadata source and a lambda for system properties, then
 * checks which values fall back to "unknown". When the stub is unreachable every getter throws,
 * and the type, region and UID all become "unknown". When it is reachable, a null region is still
 * replaced but a null type is passed through unchanged.
 */
package com.raldanor.common.ec2.usagetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raldanor.common.ec2.EC2InstanceMetadata;
import com.raldanor.common.ec2.RegionWithFallback;
import com.raldanor.common.utils.Version;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import software.amazon.awssdk.regions.Region;

public class S3RequestCustomParametersTest {

    private static final class Metadata implements EC2InstanceMetadata {
        private final boolean reachable;

        Metadata(final boolean reachable) {
            this.reachable = reachable;
        }

        /**
         * Every getter goes through here, so one flag switches all of them between returning their
         * value and throwing.
         */
        private String value(final String v) {
            if (!reachable) {
                throw new IllegalStateException("metadata service unreachable");
            }
            return v;
        }

        public String getType() {
            return value(null);
        }

        public String getId() {
            return value("i-0abc");
        }

        public String getPublicRegionId() {
            return value(null);
        }
    }

    @Test
    public void unknownValuesFallBack() {
        final S3RequestCustomParameters p = new S3RequestCustomParameters(new Metadata(false),
                key -> key.substring(3));

        assertEquals("unknown", p.getInstanceType());
        assertEquals("unknown", p.getPublicRegionId());
        assertEquals(DigestUtils.md5Hex("unknown,unknown"), p.getEfInstanceUID());
        assertEquals("name (version arch)", p.getOperatingSystem());
        assertEquals(Version.RELEASE, p.getEfVersion());
        assertEquals(Version.VERSION, p.getEfBuildNumber());
        // An "unknown" region falls back to US_EAST_1.
        assertEquals(Region.US_EAST_1, new RegionWithFallback().getRegion(p.getPublicRegionId()));
    }

    @Test
    public void aNullRegionIsUnknownButANullTypeStays() {
        final S3RequestCustomParameters p = new S3RequestCustomParameters(new Metadata(true),
                key -> "x");

        assertNull(p.getInstanceType());
        assertEquals(DigestUtils.md5Hex("unknown,i-0abc"), p.getEfInstanceUID());
    }
}
