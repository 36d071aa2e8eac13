/*
 * Stands in for the licence service that licenses the product on Amazon EC2. That service is
 * outside this code, so this manager always refuses: no license, token or result is granted.
 */
package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The license manager for servers running on Amazon EC2. The licence service it would ask is not
 * part of this code, so it refuses everything.
 */
public final class EC2LicenseManager implements LicenseManager {

	private static final String REFUSAL = "EC2 licensing needs the outside EC2 licence service,"
			+ " which is not part of this installation";

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public boolean checkToken(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(EC2LicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(EC2LicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public boolean getToken(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(EC2LicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense() throws InvalidLicenseException {
		throw new InvalidLicenseException(EC2LicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final String pathLicenseFile)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(EC2LicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final String pathLicenseFile,
			final String component) throws InvalidLicenseException {
		throw new InvalidLicenseException(EC2LicenseManager.REFUSAL);
	}

	/**
	 * Records nothing: EC2 licensing keeps no component table.
	 */
	public void register(final LicensedComponent component) {
	}

	/**
	 * @return a <code>license-status</code> document whose root gives the method and, in its
	 *         <code>reason</code> attribute, why every license is refused
	 */
	public Document getStatus() {
		final Document status = LicenseChecker.newStatusDocument();
		status.getDocumentElement().setAttribute("method", "EC2");
		status.getDocumentElement().setAttribute("reason", EC2LicenseManager.REFUSAL);
		return status;
	}

	/**
	 * @throws NoSuchLicenseException
	 *             always
	 */
	public Node checkResult(final HttpServletRequest request,
			final Node resultNode) throws NoSuchLicenseException {
		throw new NoSuchLicenseException(EC2LicenseManager.REFUSAL);
	}
}
