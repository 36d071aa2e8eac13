/*
 * Signals a bad license attribute, optionally naming it, e.g. "Invalid License attribute (x)".
 */
package com.raldanor.common.license;

public class InvalidLicenseAttributeException extends
		StandardLicenseException {

	public InvalidLicenseAttributeException() {
		super("Invalid License attribute.");
	}

	public InvalidLicenseAttributeException(String attribute) {
		super("Invalid License attribute ("+attribute+")");
	}
}
