/*
 * Stands in for the licence service that licenses the product on Amazon EC2. That service is
 * outside this code, so this manager always refuses: no license, token or result is granted.
 */
package com.raldanor.common.license;

/**
 * The license manager for servers running on Amazon EC2. The licence service it would ask is not
 * part of this code, so it refuses everything.
 */
public final class EC2LicenseManager extends OutsideServiceLicenseManager {

	/**
	 * Takes no parameters and keeps no state of its own.
	 */
	public EC2LicenseManager() {
		// Every check, token request and result is answered by OutsideServiceLicenseManager with
		// these two strings.
		super("EC2", "EC2 licensing needs the outside EC2 licence service, which is not part of this installation");
	}

	/**
	 * Records nothing: EC2 licensing keeps no component table.
	 */
	public void register(final LicensedComponent component) {
	}
}
