/*
 * Signals that no token is free under the valid licenses; a checked exception, by way of its base
 * class.
 */
package com.raldanor.common.license;

/**
 * Thrown when every token of the valid licenses is held by other hosts.
 */
public class NoTokenAvailableException extends StandardLicenseException {

	/**
	 * @param message
	 *            the reason
	 */
	public NoTokenAvailableException(final String message) {
		super(message);
	}
}
