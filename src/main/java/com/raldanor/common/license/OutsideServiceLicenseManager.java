/*
 * Base of the license managers that answer every check with one fixed refusal. Each check method
 * throws an exception carrying the refusal string given at construction. getStatus reports that
 * refusal and the method name instead of throwing. Subclasses supply only the two strings and any
 * extra behaviour of their own.
 */
package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A license manager standing in for a licence service outside this code: it refuses everything
 * with the reason it is given.
 */
abstract class OutsideServiceLicenseManager implements LicenseManager {

	/**
	 * Written into the status document's method attribute.
	 */
	private final String method;
	/**
	 * The message of every exception thrown here, and the status document's reason attribute.
	 */
	private final String refusal;

	/**
	 * @param method
	 *            the licensing method, as the status names it
	 * @param refusal
	 *            why every license is refused
	 */
	OutsideServiceLicenseManager(final String method, final String refusal) {
		this.method = method;
		this.refusal = refusal;
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public boolean checkToken(final HttpServletRequest request)
			throws InvalidLicenseException {
		// The request is not read; the answer is the same for every caller.
		throw new InvalidLicenseException(refusal);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(refusal);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public boolean getToken(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(refusal);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense() throws InvalidLicenseException {
		throw new InvalidLicenseException(refusal);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final String pathLicenseFile)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(refusal);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final String pathLicenseFile,
			final String component) throws InvalidLicenseException {
		throw new InvalidLicenseException(refusal);
	}

	/**
	 * @return a <code>license-status</code> document whose root gives the method and, in its
	 *         <code>reason</code> attribute, why every license is refused
	 */
	public Document getStatus() {
		// A new document is built on each call, so callers may change the one they get. Only its
		// root element is given attributes here.
		final Document status = LicenseChecker.newStatusDocument();
		status.getDocumentElement().setAttribute("method", method);
		status.getDocumentElement().setAttribute("reason", refusal);
		return status;
	}

	/**
	 * @throws NoSuchLicenseException
	 *             always
	 */
	public Node checkResult(final HttpServletRequest request,
			final Node resultNode) throws NoSuchLicenseException {
		// Unlike the other checks, this throws NoSuchLicenseException, and the result node is
		// neither read nor returned.
		throw new NoSuchLicenseException(refusal);
	}
}
