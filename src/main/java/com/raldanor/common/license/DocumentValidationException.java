package com.raldanor.common.license;

/**
 * Thrown when a license document does not validate.
 */
public class DocumentValidationException extends StandardLicenseException {
}
