/*
 * Signals a license whose signature is missing or unverifiable; a checked exception, by way of its
 * base class.
 */
package com.raldanor.common.license;

/**
 * Thrown when a license's signature is missing or cannot be verified.
 */
public class LicenseValidationException extends StandardLicenseException {

	/**
	 * @param message
	 *            the reason
	 */
	public LicenseValidationException(final String message) {
		super(message);
	}
}
