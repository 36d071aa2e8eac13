/*
 * An immutable value holding one license's attributes. Its constructor is package-private, so only
 * this package builds it, and LicenseFile does so from each license element. Optional attributes
 * that are void arrive as null, and text values are trimmed.
 */
package com.raldanor.common.license;

import java.time.LocalDate;

/**
 * One license read from a license file: its id, the component it covers, the edition, how many
 * hosts may hold a token at once, its expiry date and the signature over these attributes.
 */
public final class License {

	private final String id;

	private final String component;

	private final String edition;

	/**
	 * Always at least 1 when built by LicenseFile. LicenseChecker compares it with the number of
	 * tokens held under this id.
	 */
	private final int tokens;

	/** null when the license does not expire */
	private final LocalDate expires;

	/** null when the license is not signed */
	private final String signature;

	License(final String id, final String component, final String edition,
			final int tokens, final LocalDate expires, final String signature) {
		this.id = id;
		this.component = component;
		this.edition = edition;
		this.tokens = tokens;
		this.expires = expires;
		this.signature = signature;
	}

	/**
	 * @return the license id, unique among the loaded licenses
	 */
	public String id() {
		return this.id;
	}

	String component() {
		return this.component;
	}

	String edition() {
		return this.edition;
	}

	int tokens() {
		return this.tokens;
	}

	LocalDate expires() {
		return this.expires;
	}

	String signature() {
		return this.signature;
	}

	/**
	 * The signature is left out.
	 */
	@Override
	public String toString() {
		return "License[id=" + this.id + ", component=" + this.component
				+ ", edition=" + this.edition + ", tokens=" + this.tokens
				+ ", expires=" + this.expires + "]";
	}
}
