/*
 * Runs RaldaNorContext against a FileBasedEC2Detector whose file reads and environment come from
 * maps, so EC2 detection can be checked without real /sys files. Either the hypervisor UUID or the
 * system vendor file can mark the host as EC2. The EF_DISABLE_EC2_CHECK variable can turn the
 * check off.
 */
package com.raldanor.common.environment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FileBasedEC2DetectorTest {

    /** Serves the /sys files and the environment from maps. */
    private static FileBasedEC2Detector detector(final Map<String, String> files, final String disableCheck) {
        return new FileBasedEC2Detector() {
            @Override
            protected String readFirstLine(final String file) throws IOException {
                // A path absent from the map throws FileNotFoundException like a missing file,
                // while a path mapped to null reads as a null line.
                if (!files.containsKey(file)) {
                    throw new FileNotFoundException(file);
                }
                return files.get(file);
            }

            @Override
            protected String readEnvironmentVariable(final String variableName) {
                return "EF_DISABLE_EC2_CHECK".equals(variableName) ? disableCheck : null;
            }
        };
    }

    private static Map<String, String> files(final String uuid, final String vendor) {
        final Map<String, String> files = new HashMap<>();
        files.put("/sys/hypervisor/uuid", uuid);
        files.put("/sys/devices/virtual/dmi/id/sys_vendor", vendor);
        return files;
    }

    @Test
    public void detectsEC2FromTheUuidOrTheVendor() {
        assertTrue(new RaldaNorContext(detector(files("EC2e1916a-0000", null), null)).isRunningOnEc2());
        assertTrue(new RaldaNorContext(detector(files(null, "Amazon EC2"), null)).isRunningOnEc2());
        assertFalse(new RaldaNorContext(detector(files("4c4c4544-0044", "Dell Inc."), null)).isRunningOnEc2());
        // With no files at all the result is false, not an error.
        assertFalse(new RaldaNorContext(detector(new HashMap<String, String>(), null)).isRunningOnEc2());
    }

    @Test
    public void theCheckCanBeDisabled() {
        // "TRUE" disables the check even when both files point to EC2, while "no" leaves it on; a
        // lowercase "ec2" UUID prefix is enough to match.
        assertFalse(new RaldaNorContext(detector(files("ec2abc", "Amazon EC2"), "TRUE")).isRunningOnEc2());
        assertTrue(new RaldaNorContext(detector(files("ec2abc", null), "no")).isRunningOnEc2());
    }
}
