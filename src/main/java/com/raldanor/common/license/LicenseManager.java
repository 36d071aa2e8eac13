package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Checks licenses and hands out license tokens to the hosts that send requests.
 */
public interface LicenseManager {

	/**
	 * Tells whether the request's host holds a license token, without taking one.
	 * 
	 * @param request
	 *            the request
	 * @return true if the host holds a token
	 */
	boolean checkToken(HttpServletRequest request)
			throws LicenseConflictException, InvalidLicenseVersionException,
			InvalidLicenseIpException, ExpiredLicenseException,
			DocumentValidationException, LicenseValidationException,
			NoTokenAvailableException, NoSuchLicenseException,
			InvalidLicenseException, SystemValidationException;

	/**
	 * Checks every loaded license; the first one refused aborts with its reason.
	 * 
	 * @param request
	 *            the request
	 */
	void checkLicense(HttpServletRequest request)
			throws LicenseConflictException, LicenseValidationException,
			ExpiredLicenseException, InvalidLicenseIpException,
			InvalidLicenseVersionException, InvalidLicenseException,
			SystemValidationException;

	/**
	 * Gives the request's host a license token.
	 * 
	 * @param request
	 *            the request
	 * @return true when the host holds a token
	 */
	boolean getToken(HttpServletRequest request)
			throws LicenseConflictException, InvalidLicenseVersionException,
			InvalidLicenseIpException, ExpiredLicenseException,
			DocumentValidationException, LicenseValidationException,
			NoTokenAvailableException, NoSuchLicenseException,
			InvalidLicenseException, SystemValidationException;

	/**
	 * Checks the default license file.
	 */
	void checkLicense() throws LicenseFileNotFoundException,
			InvalidLicenseException, ExpiredLicenseException,
			InvalidLicenseIpException, LicenseValidationException,
			InvalidLicenseVersionException, InvalidLicenseAttributeException,
			SystemValidationException;

	/**
	 * Checks every license of a license file.
	 * 
	 * @param pathLicenseFile
	 *            the license file
	 */
	void checkLicense(String pathLicenseFile)
			throws LicenseFileNotFoundException, InvalidLicenseException,
			ExpiredLicenseException, InvalidLicenseIpException,
			LicenseValidationException, InvalidLicenseVersionException,
			InvalidLicenseAttributeException, SystemValidationException;

	/**
	 * Checks the licenses of a license file that cover a component.
	 * 
	 * @param pathLicenseFile
	 *            the license file
	 * @param component
	 *            the component, or null for every license of the file
	 */
	void checkLicense(String pathLicenseFile, String component)
			throws LicenseFileNotFoundException, InvalidLicenseException,
			NoSuchLicenseException, ExpiredLicenseException,
			InvalidLicenseIpException, LicenseValidationException,
			InvalidLicenseVersionException, InvalidLicenseAttributeException,
			SystemValidationException;

	/**
	 * Records a component that is being wired.
	 * 
	 * @param component
	 *            the component
	 */
	void register(LicensedComponent component);

	/**
	 * @return the state of the licenses, as a document
	 */
	Document getStatus();

	/**
	 * Lets a result through only when the request is licensed.
	 * 
	 * @param request
	 *            the request the result answers
	 * @param resultNode
	 *            the result
	 * @return the result
	 */
	Node checkResult(HttpServletRequest request, Node resultNode)
			throws NoSuchLicenseException;
}
