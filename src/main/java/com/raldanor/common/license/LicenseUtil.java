/*
 * Static helpers read the licensing settings through Utils. They answer edition questions by
 * loading every license file of the license directory afresh on each call, without LicenseTable or
 * token counts. An edition counts as granted when any license of that edition passes
 * LicenseChecker.check with a new LicenseValidator.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;

/**
 * Licensing settings, and the edition the valid licenses grant.
 */
public final class LicenseUtil {

	/** Setting naming the license directory; ${...} are expanded. */
	static final String LICENSE_PATH = "ef.license.path";

	/** Setting that selects RLM licensing when "true". */
	static final String USE_RLM = "ef.license.rlm";

	private static final String ENTERPRISE = "ENT";

	private static final String ELEMENTS = "ELEMENTS";

	private LicenseUtil() {
	}

	/**
	 * @return the license directory: the setting ef.license.path, by default
	 *         ${EF_CONF_ROOT}/license
	 */
	public static String getLicensePath() {
		final String path = Utils.getProperty(LicenseUtil.LICENSE_PATH);
		// When the setting is void, the directory is built from Utils.getEfConfRoot. A set value
		// goes through Utils.expand and is not checked to exist.
		if (Utils.isVoid(path)) {
			return Utils.getEfConfRoot() + File.separator + "license";
		}
		return Utils.expand(path);
	}

	/**
	 * @return the container's SourceFactory, or a DefaultSourceFactory when no container is
	 *         running
	 */
	public static SourceFactory getSourceFactory() {
		final SourceFactory factory = Utils.locate(SourceFactory.class);
		// When Utils.locate finds no factory, a new DefaultSourceFactory is made on every call; it
		// is not kept.
		return (factory != null) ? factory : new DefaultSourceFactory();
	}

	/**
	 * @return true if the setting ef.license.rlm is "true"
	 */
	public static boolean isUsingRlm() {
		return Utils.isTrue(Utils.getProperty(LicenseUtil.USE_RLM));
	}

	/**
	 * @return true if a valid license in the license directory grants the ENT edition
	 */
	public static boolean isEnterprise() {
		return LicenseUtil.hasValidEdition(LicenseUtil.ENTERPRISE);
	}

	/**
	 * @return true if a valid license in the license directory grants the ELEMENTS edition
	 */
	public static boolean isElements() {
		return LicenseUtil.hasValidEdition(LicenseUtil.ELEMENTS);
	}

	/*
	 * Reads the ".ef" files of the license directory; a file or license that is refused counts
	 * for nothing.
	 */
	private static boolean hasValidEdition(final String edition) {
		final LicenseValidator validator = new LicenseValidator();
		for (final File file : DefaultLicenseManager.listLicenseFiles(new File(
				LicenseUtil.getLicensePath()))) {
			try {
				for (final License license : LicenseFile.load(file).getLicenses()) {
					// The match is exact and case-sensitive, and a license with no edition never
					// matches.
					if (edition.equals(license.edition())) {
						try {
							LicenseChecker.check(license, validator);
							// The first passing license ends the search, so later licenses and
							// files are not read.
							return true;
						} catch (final StandardLicenseException e) {
							LicenseUtil.getLog().debug(e.getMessage());
						}
					}
				}
			} catch (final StandardLicenseException e) {
				// A file that fails to load is skipped with a debug message, so one broken file
				// does not hide a valid license in another.
				LicenseUtil.getLog().debug(e.getMessage());
			}
		}
		return false;
	}

	private static Log getLog() {
		return LogFactory.getLog(LicenseUtil.class);
	}
}
