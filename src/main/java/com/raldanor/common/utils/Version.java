package com.raldanor.common.utils;

/**
 * This class define the constant with the current RaldaNor version.<br />
 * The format of the version string is {@value #VERSION}:<br />
 * {@code [YEAR] . [RELEASE] . [BUILD] }
 * <ul>
 * <li>[YEAR] = RaldaNor release year</li>
 * <li>[RELEASE] = RaldaNor release number within the year</li>
 * <li>[BUILD] = build number for the release</li>
 * </ul>
 *
 */
public final class Version {
	/**
	 * Constants holder that cannot be instantiated. RELEASE is "2025.2" (6 characters, under 24)
	 * and VERSION is "2025.2.2056" (11 characters, under 20). The fallback values apply only if
	 * those strings reach their length limits.
	 */
	private Version() {
	}

	/**
	 * YEAR of RaldaNor
	 */
	public static final String YEAR = "2025";
	/**
	 * RaldaNor release.<br />
	 * It's ReleaseYear.ReleaseNumber (e.g. 2025.2)
	 */
	public static final String RELEASE = ((YEAR + "." + "2").length() < 24)
			// this is used in production mode
			? (YEAR + "." + "2") 
					// fallback value
					: "2010"; 

			/**
			 * This is the full version including the build number<br />
			 * e.g. 2025.2.2056
			 */
			public static final String VERSION = ((RELEASE + "." + "2056").length() < 20) ? // version + build length
					// this is used in production mode
					(RELEASE + "." + "2056") 
					// fallback value
					: "4.1.0";
}
