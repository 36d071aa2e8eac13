package com.raldanor.common.license;

/**
 * A component whose use is covered by a license; it is registered with the LicenseManager when
 * it is wired.
 */
public interface LicensedComponent {
}
