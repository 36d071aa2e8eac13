/*
 * Signals that no license covers a request; a checked exception, by way of its base class.
 */
package com.raldanor.common.license;

/**
 * Thrown when no license covers what is asked for.
 */
public class NoSuchLicenseException extends StandardLicenseException {

	/**
	 * @param message
	 *            the reason
	 */
	public NoSuchLicenseException(final String message) {
		super(message);
	}
}
