/*
 * Raised by LicenseTable.put when the id is already in the table, with the id in the message.
 */
package com.raldanor.common.license;

/**
 * Thrown when a license id is loaded a second time, from the same or another license file.
 */
public class LicenseConflictException extends StandardLicenseException {

	/**
	 * @param message
	 *            the reason
	 */
	public LicenseConflictException(final String message) {
		super(message);
	}
}
