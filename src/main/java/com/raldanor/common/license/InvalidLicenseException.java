/*
 * Raised by LicenseFile.load for an unreadable or wrongly rooted file, and by LicenseChecker when
 * no license passes, with the first refusal as cause.
 */
package com.raldanor.common.license;

/**
 * Thrown when a license file cannot be read as licenses, or when no loaded license is valid.
 */
public class InvalidLicenseException extends StandardLicenseException {

	/**
	 * @param message
	 *            the reason
	 */
	public InvalidLicenseException(final String message) {
		super(message);
	}

	/**
	 * @param message
	 *            the reason
	 * @param cause
	 *            what caused it
	 */
	public InvalidLicenseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
