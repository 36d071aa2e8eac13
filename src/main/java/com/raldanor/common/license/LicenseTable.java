/*
 * Holds the loaded licenses in a LinkedHashMap keyed by id. Every method is synchronized on the
 * table, so the check-then-insert of put and the copy made by toArray each see a consistent map.
 * LicenseChecker reads it through toArray and get.
 */
package com.raldanor.common.license;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loaded licenses by id, in loading order. An id is held once.
 */
public class LicenseTable {

	private final Map<String, License> licenses = new LinkedHashMap<String, License>();

	/**
	 * Adds a license.
	 * 
	 * @param license
	 *            the license
	 * @throws LicenseConflictException
	 *             if a license with the same id is already in the table
	 */
	public synchronized void put(final License license)
			throws LicenseConflictException {
		// An existing id is never overwritten: a second put of that id throws and leaves the first
		// license in place.
		if (this.licenses.containsKey(license.id())) {
			throw new LicenseConflictException("License (" + license.id()
					+ ") is already loaded");
		}
		this.licenses.put(license.id(), license);
	}

	/**
	 * @param licenseId
	 *            the license id
	 * @return the license
	 * @throws NoSuchLicenseException
	 *             if no license has that id
	 */
	public synchronized License get(final String licenseId)
			throws NoSuchLicenseException {
		final License license = this.licenses.get(licenseId);
		if (license == null) {
			throw new NoSuchLicenseException("No license (" + licenseId + ")");
		}
		return license;
	}

	/**
	 * @param licenseId
	 *            the license id
	 * @return the removed license, or null if none had that id
	 */
	public synchronized License remove(final String licenseId) {
		return this.licenses.remove(licenseId);
	}

	/**
	 * @return a copy of the licenses, in loading order
	 */
	public synchronized License[] toArray() {
		// A fresh array sized to the map, so iterating it is unaffected by later puts or removes.
		return this.licenses.values().toArray(new License[this.licenses.size()]);
	}
}
