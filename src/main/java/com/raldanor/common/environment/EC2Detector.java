package com.raldanor.common.environment;

/**
 * Tells whether this program runs on an Amazon EC2 instance.
 */
public interface EC2Detector {

    /**
     * @return true when running on EC2
     */
    boolean isRunningOnEC2();
}
