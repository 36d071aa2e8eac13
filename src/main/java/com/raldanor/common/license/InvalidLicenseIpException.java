/*
 * Raised by LicenseChecker when an existing host list file does not name the request's host.
 */
package com.raldanor.common.license;

/**
 * Thrown when the requesting host is not in the licensed host list.
 */
public class InvalidLicenseIpException extends StandardLicenseException {

	/**
	 * @param message
	 *            the reason
	 */
	public InvalidLicenseIpException(final String message) {
		super(message);
	}
}
