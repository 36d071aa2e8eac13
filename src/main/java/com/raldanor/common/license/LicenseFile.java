/*
 * load checks that the path is a readable regular file, resolves it to a canonical path and parses
 * it with the platform DOM parser. It then turns each direct license child of the root into a
 * License, failing on the first bad attribute. The resulting object is immutable: it keeps the
 * license list together with the file's modification time and length taken at construction.
 * wasModified compares against these to see a change on disk.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A license file as loaded from disk. The file is an XML document whose root element
 * <code>licenses</code> holds one empty <code>license</code> element per license:
 * 
 * <pre>
 * &lt;licenses&gt;
 *   &lt;license id="L-1" component="server" edition="PRO" tokens="5"
 *            expires="2030-12-31" signature="..."/&gt;
 * &lt;/licenses&gt;
 * </pre>
 * 
 * id, component and tokens (a positive number) are required; edition, expires (yyyy-MM-dd) and
 * signature are optional. Loading only reads the licenses; LicenseChecker decides whether they
 * are valid.
 */
public final class LicenseFile {

	private static final String ROOT_TAG = "licenses";

	private static final String LICENSE_TAG = "license";

	private final File file;

	/**
	 * The time and length at load are the baseline for wasModified; a change in either one counts
	 * as a modification.
	 */
	private final long lastModified;

	private final long length;

	private final List<License> licenses;

	private LicenseFile(final File file, final List<License> licenses) {
		this.file = file;
		this.lastModified = file.lastModified();
		this.length = file.length();
		// Wrapped unmodifiable, so getLicenses can hand out the list itself without callers
		// changing it.
		this.licenses = Collections.unmodifiableList(licenses);
	}

	/**
	 * Reads the licenses of a file.
	 * 
	 * @param licFile
	 *            the license file
	 * @return the loaded file
	 * @throws LicenseFileNotFoundException
	 *             if the file is missing or not readable
	 * @throws InvalidLicenseException
	 *             if the file is not a license document
	 * @throws InvalidLicenseAttributeException
	 *             if a license lacks a required attribute or has a malformed one
	 */
	public static LicenseFile load(final File licFile)
			throws LicenseFileNotFoundException, InvalidLicenseException,
			InvalidLicenseAttributeException {
		// A directory, a missing path and an unreadable file all fail here, before any parsing,
		// and a null argument appears as "null" in the message.
		if ((licFile == null) || !licFile.isFile() || !licFile.canRead()) {
			throw new LicenseFileNotFoundException("License file (" + licFile
					+ ") not found or not readable.");
		}
		File file;
		try {
			// The canonical form resolves links and ".." so that one file reached by two paths
			// yields one path. If resolving fails, the absolute path is used instead.
			file = licFile.getCanonicalFile();
		} catch (final IOException e) {
			file = licFile.getAbsoluteFile();
		}
		final Element root;
		try {
			// The default factory is neither namespace-aware nor validating, so only the element
			// names and attributes checked below decide what is accepted.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(file).getDocumentElement();
		} catch (final SAXException e) {
			throw new InvalidLicenseException("License file (" + file
					+ ") is not well formed: " + e.getMessage(), e);
		} catch (final IOException e) {
			throw new InvalidLicenseException("License file (" + file
					+ ") cannot be read: " + e.getMessage(), e);
		} catch (final ParserConfigurationException e) {
			throw new InvalidLicenseException("License file (" + file
					+ ") cannot be parsed: " + e.getMessage(), e);
		}
		// The root name is compared exactly, so a root that differs only in case fails.
		if (!ROOT_TAG.equals(root.getTagName())) {
			throw new InvalidLicenseException("License file (" + file
					+ ") has root element (" + root.getTagName()
					+ ") instead of (" + ROOT_TAG + ")");
		}
		final List<License> licenses = new ArrayList<License>();
		// Only direct children are walked. Text, comments and other elements are skipped, and
		// license elements nested deeper are never read. A root with no license child gives an
		// empty list, not an error.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ((n.getNodeType() == Node.ELEMENT_NODE)
					&& LICENSE_TAG.equals(n.getNodeName())) {
				// The first failing license aborts the whole load, so no partly read file is
				// returned.
				licenses.add(LicenseFile.toLicense((Element) n));
			}
		}
		return new LicenseFile(file, licenses);
	}

	/**
	 * Attributes are checked in the order id, component, tokens, expires, and the first problem
	 * decides the exception.
	 */
	private static License toLicense(final Element element)
			throws InvalidLicenseAttributeException {
		final String id = LicenseFile.required(element, "id");
		final String component = LicenseFile.required(element, "component");
		final String tokensValue = LicenseFile.required(element, "tokens");
		final int tokens;
		try {
			// The value is trimmed, then parsed as a decimal int: " 5 " gives 5, while "5.0" or
			// "99999999999" fails.
			tokens = Integer.parseInt(tokensValue.trim());
		} catch (final NumberFormatException e) {
			throw new InvalidLicenseAttributeException("tokens=" + tokensValue);
		}
		// Zero and negative values are refused, so every loaded license allows at least one token.
		if (tokens <= 0) {
			throw new InvalidLicenseAttributeException("tokens=" + tokensValue);
		}
		final String expiresValue = element.getAttribute("expires");
		LocalDate expires = null;
		// An expires value that Utils.isVoid rejects leaves the license without expiry. Otherwise
		// it must be an ISO date, so "2030-12-31" works and "31.12.2030" fails.
		if (!Utils.isVoid(expiresValue)) {
			try {
				expires = LocalDate.parse(expiresValue.trim());
			} catch (final DateTimeParseException e) {
				throw new InvalidLicenseAttributeException("expires="
						+ expiresValue);
			}
		}
		final String edition = element.getAttribute("edition");
		final String signature = element.getAttribute("signature");
		// edition and signature are stored trimmed, or as null when void, so their readers only
		// test for null.
		return new License(id, component, Utils.isVoid(edition) ? null
				: edition.trim(), tokens, expires,
				Utils.isVoid(signature) ? null : signature.trim());
	}

	/**
	 * Returns the trimmed value. The exception carries only the attribute name, such as
	 * "component".
	 */
	private static String required(final Element element, final String name)
			throws InvalidLicenseAttributeException {
		final String value = element.getAttribute(name);
		if (Utils.isVoid(value)) {
			throw new InvalidLicenseAttributeException(name);
		}
		return value.trim();
	}

	/**
	 * @return the licenses of the file, in file order
	 */
	public Collection<License> getLicenses() {
		return this.licenses;
	}

	/**
	 * @param component
	 *            a component name
	 * @return the licenses of the file covering the component
	 */
	public Collection<License> getLicensesBy(final String component) {
		// Builds a new list on each call, and component names must match exactly, case included.
		final List<License> result = new ArrayList<License>();
		for (final License license : this.licenses) {
			if (license.component().equals(component)) {
				result.add(license);
			}
		}
		return result;
	}

	/**
	 * @return the canonical absolute path of the file
	 */
	public String getPath() {
		// file is canonical only when getCanonicalFile succeeded in load; otherwise it is the
		// absolute path.
		return this.file.getAbsolutePath();
	}

	/**
	 * @return the canonical file
	 */
	public File getFile() {
		return this.file;
	}

	/**
	 * @return true if the file still exists
	 */
	public boolean exists() {
		return this.file.isFile();
	}

	/**
	 * Compares the file with what it was when loaded; stays true once the file changed, as the
	 * manager replaces this object when it reloads the file.
	 * 
	 * @return true if the file was removed, or its time or size changed
	 */
	public boolean wasModified() {
		// Any of three differences counts: the path is no longer a regular file, its modification
		// time differs, or its length differs.
		return !this.file.isFile() || (this.file.lastModified() != this.lastModified)
				|| (this.file.length() != this.length);
	}
}
