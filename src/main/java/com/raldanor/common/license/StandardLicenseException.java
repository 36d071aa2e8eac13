/*
 * Root of the checked license exceptions, so callers must catch or declare them. Its subclasses
 * add nothing but their type, so a caller that catches this class handles them all.
 */
package com.raldanor.common.license;

/**
 * Base of the exceptions by which a license, a license file or a token is refused; the message
 * gives the reason.
 */
public class StandardLicenseException extends Exception {

	/**
	 * Creates an exception without a message.
	 */
	public StandardLicenseException() {
		// Leaves the message null.
		super();
	}

	/**
	 * @param message
	 *            the reason
	 */
	public StandardLicenseException(final String message) {
		super(message);
	}

	/**
	 * @param message
	 *            the reason
	 * @param cause
	 *            what caused it
	 */
	public StandardLicenseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
