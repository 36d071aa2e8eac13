package com.raldanor.common.license;

/**
 * Thrown when a license is not valid for this release.
 */
public class InvalidLicenseVersionException extends StandardLicenseException {
}
