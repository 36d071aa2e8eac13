/*
 * Asks the detector once, at construction, and afterwards returns only that stored answer.
 */
package com.raldanor.common.environment;

public class RaldaNorContext {

    private final boolean isRunningOnEC2;

    public RaldaNorContext(EC2Detector ec2Detector) {
        this.isRunningOnEC2 = ec2Detector.isRunningOnEC2();
    }

    public boolean isRunningOnEc2() {
        return isRunningOnEC2;
    }

}
