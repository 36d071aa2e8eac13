/*
 * Decides whether a license's signature can be accepted and, as written, always refuses it with a
 * message naming the license id. validate never returns normally; its callers see only a
 * LicenseValidationException.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

/**
 * Verifies a license's signature. A license is genuine only when its signature was made with the
 * product's signing key over its attributes. That key is not part of this code, and no other key
 * stands in for it, so no signature can be verified here: every license is refused, with the
 * reason.
 */
public class LicenseValidator {

	/**
	 * @param license
	 *            the license to verify
	 * @throws LicenseValidationException
	 *             always: the license is not signed, or its signature cannot be verified
	 */
	void validate(final License license) throws LicenseValidationException {
		// Checked first so that an unsigned license gets its own message rather than the generic
		// one below.
		if (Utils.isVoid(license.signature())) {
			throw new LicenseValidationException("License (" + license.id()
					+ ") is not signed");
		}
		// Reached for every license that has a signature, whatever its value.
		throw new LicenseValidationException("License (" + license.id()
				+ ") signature cannot be verified: the product's signing key"
				+ " is not part of this installation");
	}
}
