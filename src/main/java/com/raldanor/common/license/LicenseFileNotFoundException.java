/*
 * Has a no-argument form with a fixed message and one taking the reason, which LicenseFile.load
 * uses to name the file.
 */
package com.raldanor.common.license;

/**
 * Thrown when a license file is missing or cannot be read.
 */
public class LicenseFileNotFoundException extends StandardLicenseException {

	/**
	 * Creates the exception with a generic message.
	 */
	public LicenseFileNotFoundException() {
		super("License file not found.");
	}

	/**
	 * @param message
	 *            the reason
	 */
	public LicenseFileNotFoundException(final String message) {
		super(message);
	}
}
