/*
 * Stands in for an RLM licence server, an outside service. It is not part of this code, so this
 * manager always refuses: no license, token or result is granted.
 */
package com.raldanor.common.license;

/**
 * The license manager used when the setting ef.license.rlm is true. The RLM licence server it
 * would ask is not part of this code, so it refuses everything.
 */
public final class RlmLicenseManager extends OutsideServiceLicenseManager {

	/**
	 * Where register sends the components; it is not read by the refusing checks.
	 */
	private final LicensedComponentTable licensedComponentTable;

	/**
	 * @param licensedComponentTable
	 *            the wired licensed components
	 */
	public RlmLicenseManager(final LicensedComponentTable licensedComponentTable) {
		// "RLM" becomes the status document's method attribute, and the second string becomes the
		// message of every refusal.
		super("RLM", "RLM licensing needs an outside RLM licence server, which is not part of this installation");
		// The table is shared with whoever passed it in, so registrations made here are visible to
		// them too.
		this.licensedComponentTable = licensedComponentTable;
	}

	/**
	 * Records a component that is being wired.
	 */
	public void register(final LicensedComponent component) {
		// Delegates to the table, which ignores null and keeps each component once.
		this.licensedComponentTable.register(component);
	}
}
