/*
 * Joins three shared pieces: LicenseTable supplies the licenses, LicenseValidator judges
 * signatures, and TokenAllocationTable records which license id each host's token is held under. A
 * request goes through checkHost first, then validLicenses, then holdsToken. getToken then claims
 * a free slot and stamps the session so that releaseToken can find the host later. Every method
 * that reads and then changes the token table is synchronized on this checker, so the
 * count-then-claim in getToken cannot be split by another request.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks the licenses of the LicenseTable and hands out tokens. A license is valid when it has not
 * expired and LicenseValidator verifies its signature. Each valid license lets as many hosts hold
 * a token at once as its tokens attribute says; when the licensed host list file exists, only the
 * hosts it names may hold one.
 */
public class LicenseChecker {

	/** Session attribute holding the host whose token the session took. */
	static final String TOKEN_HOST = LicenseChecker.class.getName() + ".host";

	private final LicenseTable licenses;

	private final LicenseValidator licenseValidator;

	private final TokenAllocationTable tokenTable;

	/**
	 * Stays null until setHostlistFile is called, and while it is null every host passes
	 * checkHost.
	 */
	private HostlistFile hostlistFile;

	/**
	 * @param licenses
	 *            the loaded licenses
	 * @param licenseValidator
	 *            verifies the signatures
	 * @param tokenTable
	 *            the hosts holding a token
	 */
	public LicenseChecker(final LicenseTable licenses,
			final LicenseValidator licenseValidator,
			final TokenAllocationTable tokenTable) {
		this.licenses = licenses;
		this.licenseValidator = licenseValidator;
		this.tokenTable = tokenTable;
	}

	/**
	 * Checks every loaded license and logs the outcome; tokens held under a license that is gone
	 * or no longer valid are dropped.
	 */
	public synchronized void initChecks() {
		final List<String> valid = new ArrayList<String>();
		// toArray returns a copy, so licenses put or removed during the loop do not disturb it.
		for (final License license : this.licenses.toArray()) {
			try {
				this.check(license);
				valid.add(license.id());
				this.getLog().info("License (" + license.id() + ") is valid");
			} catch (final StandardLicenseException e) {
				// A refusal is logged and the loop goes on, so one bad license does not stop the
				// others from being checked.
				this.getLog().warn(
						"License (" + license.id() + ") is not valid: "
								+ e.getMessage());
			}
		}
		// Runs once, after every license has been checked, with the ids of all licenses that
		// passed.
		this.tokenTable.keepLicenses(valid);
	}

	void setHostlistFile(final HostlistFile hostlistFile) {
		this.hostlistFile = hostlistFile;
	}

	/**
	 * Checks a license with this checker's validator.
	 * 
	 * @param license
	 *            the license
	 * @throws ExpiredLicenseException
	 *             if the license has expired
	 * @throws LicenseValidationException
	 *             if its signature is missing or cannot be verified
	 */
	public void check(final License license) throws ExpiredLicenseException,
			LicenseValidationException {
		LicenseChecker.check(license, this.licenseValidator);
	}

	/**
	 * Checks the expiry date, then the signature.
	 * 
	 * @param license
	 *            the license
	 * @param licenseValidator
	 *            verifies the signature
	 * @throws ExpiredLicenseException
	 *             if the license has expired
	 * @throws LicenseValidationException
	 *             if its signature is missing or cannot be verified
	 */
	public static void check(final License license,
			final LicenseValidator licenseValidator)
			throws ExpiredLicenseException, LicenseValidationException {
		// Expiry counts the date itself as valid because isAfter means strictly later. With
		// expires 2030-12-31, today 2030-12-31 passes and 2031-01-01 fails. A null date never
		// expires. The date is checked before the signature, so an expired license reports expiry
		// even when its signature is also bad.
		if ((license.expires() != null)
				&& LocalDate.now().isAfter(license.expires())) {
			throw new ExpiredLicenseException("License (" + license.id()
					+ ") expired on " + license.expires());
		}
		licenseValidator.validate(license);
	}

	/**
	 * Tells whether the request's host holds a token under a valid license, without taking one.
	 * 
	 * @param request
	 *            the request
	 * @return true if the host holds a token
	 * @throws InvalidLicenseIpException
	 *             if the host is not in the licensed host list
	 * @throws NoSuchLicenseException
	 *             if no license is loaded
	 * @throws InvalidLicenseException
	 *             if no loaded license is valid; the cause gives the first license's reason
	 */
	public synchronized boolean checkToken(final HttpServletRequest request)
			throws NoSuchLicenseException, InvalidLicenseException,
			InvalidLicenseIpException {
		// The host is checked first, so an unlisted host gets InvalidLicenseIpException even when
		// no license is loaded.
		final String host = this.checkHost(request);
		return this.holdsToken(host, this.validLicenses());
	}

	/**
	 * Gives the request's host a token under the first valid license with one free, unless it
	 * holds one already. The session records the host, so that releaseToken can free the token.
	 * 
	 * @param request
	 *            the request
	 * @return true when the host holds a token
	 * @throws InvalidLicenseIpException
	 *             if the host is not in the licensed host list
	 * @throws NoSuchLicenseException
	 *             if no license is loaded
	 * @throws InvalidLicenseException
	 *             if no loaded license is valid; the cause gives the first license's reason
	 * @throws NoTokenAvailableException
	 *             if other hosts hold every token
	 */
	public synchronized boolean getToken(final HttpServletRequest request)
			throws NoSuchLicenseException, InvalidLicenseException,
			InvalidLicenseIpException, NoTokenAvailableException {
		final String host = this.checkHost(request);
		// Computed once, so the hold test and the allocation loop work from the same list.
		final List<License> valid = this.validLicenses();
		// A host that already holds a token under a valid license is not given a second one, so
		// repeated calls from one host use a single slot.
		if (this.holdsToken(host, valid)) {
			return true;
		}
		// a token still held under a license no longer valid is given up
		this.tokenTable.releaseToken(host);
		// Licenses are tried in loading order. With A (2 tokens, 2 held) and B (3 tokens, 1 held),
		// the host gets its token under B.
		for (final License license : valid) {
			if (this.tokenTable.tokens(license.id()) < license.tokens()) {
				this.tokenTable.getToken(license.id(), host);
				// getSession creates a session if the request has none. The session records the
				// host, not the license, and releaseToken frees whatever that host holds.
				request.getSession().setAttribute(LicenseChecker.TOKEN_HOST, host);
				return true;
			}
		}
		// Reached only when every valid license is full, and the token released above stays
		// released.
		throw new NoTokenAvailableException("No license token is free for host ("
				+ host + ")");
	}

	/**
	 * Frees the token taken by the session, if any.
	 * 
	 * @param session
	 *            the session, may be null
	 */
	public synchronized void releaseToken(final HttpSession session) {
		// A null session is ignored, so callers need not check for a missing session.
		if (session == null) {
			return;
		}
		final String host = (String) session.getAttribute(LicenseChecker.TOKEN_HOST);
		if (host != null) {
			this.tokenTable.releaseToken(host);
			// Removing the attribute makes a second release for the same session free nothing.
			session.removeAttribute(LicenseChecker.TOKEN_HOST);
		}
	}

	/**
	 * @param licenseId
	 *            the license id
	 * @return the number of tokens held under the license
	 */
	public int tokens(final String licenseId) {
		// Reads the token table directly, without taking this checker's lock.
		return this.tokenTable.tokens(licenseId);
	}

	/**
	 * Lists each loaded license as a <code>license</code> element of a <code>license-status</code>
	 * document, with its attributes, the tokens in use and whether it is valid; an invalid one has
	 * the reason in its <code>reason</code> attribute.
	 * 
	 * @return the status document
	 */
	public synchronized Document getStatus() {
		// A fresh document on every call, so callers may change it.
		final Document status = LicenseChecker.newStatusDocument();
		for (final License license : this.licenses.toArray()) {
			final Element element = status.createElement("license");
			element.setAttribute("id", license.id());
			element.setAttribute("component", license.component());
			// Optional attributes are written only when set, so an absent edition or expiry shows
			// as a missing attribute.
			if (license.edition() != null) {
				element.setAttribute("edition", license.edition());
			}
			if (license.expires() != null) {
				element.setAttribute("expires", license.expires().toString());
			}
			element.setAttribute("tokens", String.valueOf(license.tokens()));
			// used is read from the token table whether or not the license passes the check below.
			element.setAttribute("used",
					String.valueOf(this.tokenTable.tokens(license.id())));
			// Validity is worked out again on every call, so a license that expired after
			// initChecks shows valid=false here.
			try {
				this.check(license);
				element.setAttribute("valid", "true");
			} catch (final StandardLicenseException e) {
				element.setAttribute("valid", "false");
				element.setAttribute("reason", e.getMessage());
			}
			status.getDocumentElement().appendChild(element);
		}
		return status;
	}

	/**
	 * Lets a result through only to a host holding a token under a valid license.
	 * 
	 * @param request
	 *            the request the result answers
	 * @param resultNode
	 *            the result
	 * @return the result
	 * @throws NoSuchLicenseException
	 *             if the host holds no token, or the license it holds it under is gone or not
	 *             valid
	 */
	public synchronized Node checkResult(final HttpServletRequest request,
			final Node resultNode) throws NoSuchLicenseException {
		// The host is taken straight from the request, so the host list is neither consulted nor
		// asked for here.
		final String host = request.getRemoteHost();
		final String licenseId = this.tokenTable.holder(host);
		if (licenseId == null) {
			throw new NoSuchLicenseException("Host (" + host
					+ ") holds no license token");
		}
		try {
			// get throws NoSuchLicenseException itself if the license has left the table. The two
			// refusals of check are turned into that same type, so callers handle one exception.
			this.check(this.licenses.get(licenseId));
		} catch (final ExpiredLicenseException e) {
			throw new NoSuchLicenseException(e.getMessage());
		} catch (final LicenseValidationException e) {
			throw new NoSuchLicenseException(e.getMessage());
		}
		return resultNode;
	}

	/**
	 * @return a document with an empty <code>license-status</code> root element
	 */
	static Document newStatusDocument() {
		final Document status;
		try {
			status = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
		} catch (final ParserConfigurationException e) {
			// A default factory that cannot build a document cannot be recovered from here, so it
			// is wrapped unchecked and getStatus declares nothing.
			throw new IllegalStateException("No XML document builder", e);
		}
		status.appendChild(status.createElement("license-status"));
		return status;
	}

	/*
	 * The loaded licenses that pass check, in loading order.
	 */
	private List<License> validLicenses() throws NoSuchLicenseException,
			InvalidLicenseException {
		// An empty table is told apart from one where every license is invalid: it raises
		// NoSuchLicenseException before any check runs.
		final License[] all = this.licenses.toArray();
		if (all.length == 0) {
			throw new NoSuchLicenseException("No license is loaded");
		}
		final List<License> valid = new ArrayList<License>();
		// Only the first refusal in loading order is kept. With A expired and B unsigned, the
		// message reports A's expiry.
		StandardLicenseException refusal = null;
		for (final License license : all) {
			try {
				this.check(license);
				valid.add(license);
			} catch (final StandardLicenseException e) {
				if (refusal == null) {
					refusal = e;
				}
			}
		}
		if (valid.isEmpty()) {
			// refusal cannot be null here, because all is not empty and valid is, so at least one
			// check threw.
			throw new InvalidLicenseException("No valid license: "
					+ refusal.getMessage(), refusal);
		}
		return valid;
	}

	/*
	 * Reloads the licensed host list if it changed. With no list file every host passes;
	 * otherwise tokens of hosts no longer listed are dropped and an unlisted host is refused.
	 */
	private String checkHost(final HttpServletRequest request)
			throws InvalidLicenseIpException {
		final String host = request.getRemoteHost();
		if (this.hostlistFile == null) {
			return host;
		}
		// hosts() is called before exists() is asked, and its result is used only when the file
		// exists.
		final Properties hosts = this.hostlistFile.hosts();
		if (!this.hostlistFile.exists()) {
			return host;
		}
		// keepHosts runs before the requesting host is tested, so it runs even when that host is
		// then refused.
		this.tokenTable.keepHosts(hosts);
		if (!this.hostlistFile.containsHost(host)) {
			throw new InvalidLicenseIpException("Host (" + host
					+ ") is not in the licensed host list");
		}
		return host;
	}

	/**
	 * True only when the host's recorded license id is among the valid ones. A null id never
	 * matches, and a token held under an expired license counts as not held, which is why getToken
	 * then releases it.
	 */
	private boolean holdsToken(final String host, final List<License> valid) {
		final String licenseId = this.tokenTable.holder(host);
		for (final License license : valid) {
			if (license.id().equals(licenseId)) {
				return true;
			}
		}
		return false;
	}

	private Log getLog() {
		return LogFactory.getLog(this.getClass());
	}
}
