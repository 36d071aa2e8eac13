/*
 * Decides whether the process runs on EC2 by reading the first line of two Linux system files,
 * unless the check is switched off. The UUID file is tried first and the vendor file only if that
 * fails. The first answer is cached, so later calls read no files. Both file access and the switch
 * lookup go through protected methods, so tests can replace them.
 */
package com.raldanor.common.environment;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Optional;

public class FileBasedEC2Detector implements EC2Detector {

    private static final String EC2_UUID_PATTERN = "ec2";
    private static final String EC2_VENDOR_PATTERN = "Amazon EC2";
    private static final String UUID_FILE = "/sys/hypervisor/uuid";
    private static final String SYS_VENDOR_FILE = "/sys/devices/virtual/dmi/id/sys_vendor";

    /**
     * Null until the first isRunningOnEC2 call; after that it holds the cached answer.
     */
    private Boolean isOnEC2;

    @Override
    public boolean isRunningOnEC2() {
        if (isOnEC2 == null) {
            // Short-circuits: when the check is disabled, no file is read.
            isOnEC2 = isEC2CheckEnabled()
                && (isEc2SystemUUID() || isEc2SystemVendor());
        }
        // Logs on every call, including calls that use the cached value.
        getLog().debug(isOnEC2 ? "Running on EC2" : "Not running on EC2");
        return isOnEC2;
    }

    private boolean isEC2CheckEnabled() {
        // Only "true", in any case, disables the check; a null or any other value leaves it
        // enabled.
        if ("true".equalsIgnoreCase(readEnvironmentVariable(
            "EF_DISABLE_EC2_CHECK"))) {
            return false;
        }
        return true;
    }

    private boolean isEc2SystemUUID() {
        Optional<String> uuid = readContent(UUID_FILE);
        if (uuid.isPresent()) {
            // Lowercased first, so a line beginning "EC2" matches as well as "ec2".
            return uuid.get().toLowerCase().startsWith(EC2_UUID_PATTERN);
        }
        return false;
    }

    private boolean isEc2SystemVendor() {
        Optional<String> vendor = readContent(SYS_VENDOR_FILE);
        if (vendor.isPresent()) {
            // A case-sensitive substring match, unlike the UUID test.
            return vendor.get().contains(EC2_VENDOR_PATTERN);
        }
        return false;
    }

    private Optional<String> readContent(String file) {
        try {
            getLog().debug(String.format("Attempting to read %s file", file));
            String firstLine = readFirstLine(file);
            // readLine gives null for an empty file, which becomes an empty Optional and so counts
            // as not EC2.
            if (firstLine == null) {
                getLog().debug(String.format("%s file is empty", file));
            }
            return Optional.ofNullable(firstLine);
        } catch (FileNotFoundException e) {
            getLog().debug(String.format("Couldn't find %s file", file));
        } catch (IOException e) {
            getLog().debug(String.format("Couldn't read %s file", file));
        }
        return Optional.empty();
    }

    @VisibleForTesting
    protected String readFirstLine(String file) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            return br.readLine();
        }
    }

    @VisibleForTesting
    protected String readEnvironmentVariable(String variableName) {
        return Utils.getProperty(variableName);
    }

    /**
     * The logger is looked up on each call through getClass, so a subclass logs under its own
     * class.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
