package com.raldanor.common.license;

/**
 * Thrown when the system does not match what a license allows.
 */
public class SystemValidationException extends StandardLicenseException {
}
