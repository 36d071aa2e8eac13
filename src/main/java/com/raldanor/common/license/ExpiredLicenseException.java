/*
 * Carries the message LicenseChecker builds, naming the license id and its expiry date.
 */
package com.raldanor.common.license;

/**
 * Thrown when a license is past its expiry date.
 */
public class ExpiredLicenseException extends StandardLicenseException {

	/**
	 * @param message
	 *            the reason
	 */
	public ExpiredLicenseException(final String message) {
		super(message);
	}
}
