/*
 * Stands in for an RLM licence server, an outside service. It is not part of this code, so this
 * manager always refuses: no license, token or result is granted.
 */
package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The license manager used when the setting ef.license.rlm is true. The RLM licence server it
 * would ask is not part of this code, so it refuses everything.
 */
public final class RlmLicenseManager implements LicenseManager {

	private static final String REFUSAL = "RLM licensing needs an outside RLM licence server,"
			+ " which is not part of this installation";

	private final LicensedComponentTable licensedComponentTable;

	/**
	 * @param licensedComponentTable
	 *            the wired licensed components
	 */
	public RlmLicenseManager(final LicensedComponentTable licensedComponentTable) {
		this.licensedComponentTable = licensedComponentTable;
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public boolean checkToken(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(RlmLicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(RlmLicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public boolean getToken(final HttpServletRequest request)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(RlmLicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense() throws InvalidLicenseException {
		throw new InvalidLicenseException(RlmLicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final String pathLicenseFile)
			throws InvalidLicenseException {
		throw new InvalidLicenseException(RlmLicenseManager.REFUSAL);
	}

	/**
	 * @throws InvalidLicenseException
	 *             always
	 */
	public void checkLicense(final String pathLicenseFile,
			final String component) throws InvalidLicenseException {
		throw new InvalidLicenseException(RlmLicenseManager.REFUSAL);
	}

	/**
	 * Records a component that is being wired.
	 */
	public void register(final LicensedComponent component) {
		this.licensedComponentTable.register(component);
	}

	/**
	 * @return a <code>license-status</code> document whose root gives the method and, in its
	 *         <code>reason</code> attribute, why every license is refused
	 */
	public Document getStatus() {
		final Document status = LicenseChecker.newStatusDocument();
		status.getDocumentElement().setAttribute("method", "RLM");
		status.getDocumentElement().setAttribute("reason", RlmLicenseManager.REFUSAL);
		return status;
	}

	/**
	 * @throws NoSuchLicenseException
	 *             always
	 */
	public Node checkResult(final HttpServletRequest request,
			final Node resultNode) throws NoSuchLicenseException {
		throw new NoSuchLicenseException(RlmLicenseManager.REFUSAL);
	}
}
