/*
 * Keeps an in-memory license table in step with the ".ef" license files on disk, and passes token
 * and license checks on to a LicenseChecker. The constructor scans the default license directory,
 * installs the hostlist file and then calls initChecks. Each request entry point first rescans the
 * files already loaded, the default directory and, if the request carries a plugin path, that
 * path's "license" subdirectory; it calls initChecks again only when something was loaded or
 * reloaded. Loaded files are cached in licenseFiles, and a reload flushes a file's licenses from
 * the table before adding them again. The static doCheckLicenseFile path validates one file on its
 * own and never touches the table.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class DefaultLicenseManager implements LicenseManager {

	/**
	 * Holds the license files already loaded, keyed by LicenseFile.getPath(); checkLicenseFile
	 * looks entries up by canonical absolute path, so a file is found again only when getPath
	 * returns that same string.
	 */
	private final Map<String, LicenseFile> licenseFiles = new HashMap<String, LicenseFile>();

	private final LicenseChecker licenseChecker;

	private final LicenseTable licenses;

	private final String defaultLicenseFilePath;

	private final String defaultLicenseDirectoryPath;

	private final LicensedComponentTable licensedComponentTable;

	/**
	 * Accepts only regular files whose name ends in ".ef", so a directory with that suffix is
	 * skipped.
	 */
	private static final FilenameFilter licenseFilesFilter = new FilenameFilter() {
		public boolean accept(final File dir, final String name) {
			final File file = new File(dir, name);
			if ((name != null) && name.endsWith(".ef") && file.isFile()) {
				return true;
			}
			return false;
		}
	};

	/**
	 * The scan comes before checkHostlistFile and initChecks so that the checks start with the
	 * loaded licenses and the hostlist in place; per-file StandardLicenseException and IOException
	 * failures during the scan are logged, not thrown.
	 */
	public DefaultLicenseManager(final LicenseTable licenses,
			final LicenseChecker licenseChecker,
			final LicensedComponentTable licensedComponentTable)
			throws LicenseConflictException {
		this.getLog().debug("Building DefaultLicenseManager");
		this.licenses = licenses;
		this.licenseChecker = licenseChecker;
		this.licensedComponentTable = licensedComponentTable;
		this.defaultLicenseDirectoryPath = LicenseUtil.getLicensePath();
		this.defaultLicenseFilePath = this.defaultLicenseDirectoryPath
				+ File.separator + "license.ef";
		this.checkLicenseFiles(this.defaultLicenseDirectoryPath);
		this.checkHostlistFile();
		this.licenseChecker.initChecks();
	}

	public boolean checkToken(final HttpServletRequest request)
			throws LicenseConflictException, InvalidLicenseVersionException,
			InvalidLicenseIpException, ExpiredLicenseException,
			DocumentValidationException, LicenseValidationException,
			NoTokenAvailableException, NoSuchLicenseException,
			InvalidLicenseException, SystemValidationException {
		// Rescans before delegating so that the checker sees license files added, changed or
		// removed since the last request.
		this.checkLicenseFiles(request);
		return this.licenseChecker.checkToken(request);
	}

	public void checkLicense(final HttpServletRequest request)
			throws LicenseConflictException, LicenseValidationException,
			ExpiredLicenseException, InvalidLicenseIpException,
			InvalidLicenseVersionException, InvalidLicenseException,
			SystemValidationException {
		this.checkLicenseFiles(request);
		// Checks every license now in the table; the first failing check throws and the remaining
		// licenses are not checked.
		for (final License license : this.licenses.toArray()) {
			this.licenseChecker.check(license);
		}
	}

	/*
	 * Rescans the known license files, the default license directory and the
	 * plugin license directory; re-initializes the checks on any change.
	 */
	private void checkLicenseFiles(final HttpServletRequest request)
			throws LicenseConflictException {
		boolean processUpdates = false;
		// Uses |= rather than || so that every scan runs even after an earlier one has already
		// reported a change.
		processUpdates |= this.checkCurrentLicenseFiles();
		processUpdates |= this.checkLicenseFiles(this.defaultLicenseDirectoryPath);
		final String pluginPath = (String) request
				.getAttribute("EF_PLUGIN_PATH");
		// The plugin directory is scanned only when the attribute is set and differs from the EF
		// root; for a plugin path p the files are read from p/license.
		if (!Utils.isVoid(pluginPath)
				&& !pluginPath.equals(Utils.getEfRoot())) {
			final String licensePluginPath = pluginPath + File.separator
					+ "license";
			processUpdates |= this.checkLicenseFiles(licensePluginPath);
		}
		if (processUpdates) {
			this.licenseChecker.initChecks();
		}
	}

	public boolean getToken(final HttpServletRequest request)
			throws LicenseConflictException, InvalidLicenseVersionException,
			InvalidLicenseIpException, ExpiredLicenseException,
			DocumentValidationException, LicenseValidationException,
			NoTokenAvailableException, NoSuchLicenseException,
			InvalidLicenseException, SystemValidationException {
		this.checkLicenseFiles(request);
		return this.licenseChecker.getToken(request);
	}

	void releaseToken(final HttpServletRequest request) {
		this.licenseChecker.releaseToken(request.getSession());
	}

	int tokens(final String licenseId) {
		return this.licenseChecker.tokens(licenseId);
	}

	/**
	 * Any exception from the table lookup is swallowed and reported as null.
	 */
	License getLicense(final String licenseId) {
		try {
			return this.licenses.get(licenseId);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Returns true when at least one file in the directory was newly loaded or reloaded. A void
	 * path falls back to the default directory, and the canonical form is used unless
	 * canonicalisation fails, in which case the absolute form is used. A missing, non-directory or
	 * unreadable directory only logs and returns false.
	 */
	private boolean checkLicenseFiles(final String dirPath)
			throws LicenseConflictException {
		boolean activity = false;
		File dirFile = null;

		if (Utils.isVoid(dirPath)) {
			dirFile = new File(this.defaultLicenseDirectoryPath);
			this.getLog().debug("Directory path is void");
		} else {
			dirFile = new File(dirPath);
		}

		try {
			dirFile = dirFile.getCanonicalFile();

		} catch (final IOException e) {
			dirFile = dirFile.getAbsoluteFile();
		}
		if (!dirFile.exists()) {
			if (this.getLog().isDebugEnabled()) {
				this.getLog()
						.debug("Directory ("
								+ dirFile.getAbsoluteFile()
								+ ") doesn't exist");
			}
			return false;
		} else if (!dirFile.isDirectory()) {
			if (this.getLog().isWarnEnabled()) {
				this.getLog().warn(
						"Invalid license files directory: ("
								+ dirFile.getAbsolutePath() + ")");
			}
			return false;
		} else if (!dirFile.canRead()) {
			if (this.getLog().isWarnEnabled()) {
				this.getLog().warn(
						"Directory (" + dirFile.getAbsoluteFile()
								+ ") cannot be read.");
			}
			return false;
		}
		if (this.getLog().isDebugEnabled()) {
			this.getLog().debug(
					"Checking directory (" + dirFile.getAbsolutePath()
							+ ") for license files");
		}
		// Each file's errors are caught and logged separately, so one bad file does not stop the
		// rest of the directory from being scanned.
		for (final File f : DefaultLicenseManager.listLicenseFiles(dirFile)) {
			try {
				activity |= this.checkLicenseFile(f);
			} catch (final StandardLicenseException ex) {
				this.getLog().warn("License Exception", ex);
			} catch (final IOException ex) {
				this.getLog().warn("IOException occurred reading licenses", ex);
			}
		}
		return activity;
	}

	private void checkHostlistFile() {
		final String defaultLicenseHostlistFilePath = this.defaultLicenseDirectoryPath
				+ File.separator + "license.hostlist";
		this.licenseChecker.setHostlistFile(new HostlistFile(
				defaultLicenseHostlistFilePath));
	}

	/**
	 * Reads license.ef from the "license" folder under the EF root, which may differ from
	 * defaultLicenseDirectoryPath.
	 */
	protected void checkLicenseFile() throws InvalidLicenseException,
			LicenseConflictException, LicenseFileNotFoundException,
			IOException, InvalidLicenseAttributeException {
		this.checkLicenseFile(new File(Utils.getEfRoot() + File.separator
				+ "license" + File.separator + "license.ef"));
	}

	protected boolean checkLicenseFile(File licFile) throws IOException,
			LicenseFileNotFoundException, LicenseConflictException,
			InvalidLicenseException, InvalidLicenseAttributeException {
		LicenseFile licenseFile = null;

		// A missing or unreadable file throws with its path in the message; a null file throws
		// with no message.
		if ((licFile == null) || !licFile.exists() || !licFile.canRead()) {
			if (licFile != null) {
				throw new LicenseFileNotFoundException("License file ("
						+ licFile.getAbsolutePath() + ") not found !");
			} else {
				throw new LicenseFileNotFoundException();
			}
		}
		try {
			licFile = licFile.getCanonicalFile();
		} catch (final IOException e) {
			licFile = licFile.getAbsoluteFile();
		}
		// A file not yet cached is loaded and returns true; a cached file that was modified is
		// reloaded and returns true; an unchanged cached file returns false, so true means the
		// table changed.
		licenseFile = this.licenseFiles.get(licFile.getAbsolutePath());
		if (licenseFile == null) {
			licenseFile = LicenseFile.load(licFile);
			if (this.getLog().isDebugEnabled()) {
				this.getLog().debug(
						"Loading license file (" + licFile.getAbsolutePath()
								+ ")");
			}
			this.loadLicenses(licenseFile);
			return true;
		} else if (licenseFile.wasModified()) {
			if (this.getLog().isDebugEnabled()) {
				this.getLog().debug(
						"License file (" + licFile.getAbsolutePath()
								+ ") was modified. It's going to be reloaded.");
			}
			this.reloadLicenseFile(licenseFile);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty array for a null directory, or when listFiles returns null because the path
	 * is not a directory or cannot be listed.
	 */
	protected static File[] listLicenseFiles(final File dirFile) {
		File[] files = null;
		if (dirFile == null) {
			return new File[0];
		}
		files = dirFile.listFiles(DefaultLicenseManager.licenseFilesFilter);
		if (files == null) {
			files = new File[0];
		}
		return files;
	}

	protected boolean checkCurrentLicenseFiles() throws LicenseConflictException {
		boolean changes = false;
		// Iterates over an array copy because reloadLicenseFile can remove or replace map entries,
		// and doing that during direct iteration over values() would throw
		// ConcurrentModificationException.
		for (final LicenseFile lf : this.licenseFiles.values().toArray(
				new LicenseFile[this.licenseFiles.values().size()])) {
			if (lf.wasModified()) {
				if (this.getLog().isDebugEnabled()) {
					this.getLog().debug(
							"License " + lf.getFile().getAbsolutePath()
									+ " has changed, reloading.");
				}
				// Set before the reload is tried, so a reload that fails and is only logged still
				// counts as a change and triggers initChecks.
				changes = true;
				try {
					this.reloadLicenseFile(lf);
				} catch (final StandardLicenseException ex) {
					this.getLog().warn("License Exception", ex);
				} catch (final IOException ex) {
					this.getLog().warn("IOException occurred reading licenses",
							ex);
				}
			} else {
				if (this.getLog().isDebugEnabled()) {
					this.getLog().debug(
							"License " + lf.getFile().getAbsolutePath()
									+ " not changed.");
				}
			}
		}
		return changes;
	}

	protected void reloadLicenseFile(final LicenseFile licenseFile)
			throws IOException, InvalidLicenseException,
			LicenseFileNotFoundException, LicenseConflictException,
			InvalidLicenseAttributeException {
		if (licenseFile == null) {
			return;
		}
		// The old licenses are flushed first so that their new versions do not conflict with
		// themselves when they are added again; if the file is gone, only the flush happens and
		// the file drops out of the cache.
		this.flushLicenses(licenseFile);
		if (licenseFile.exists()) {
			if (this.getLog().isDebugEnabled()) {
				this.getLog().debug(
						"Reload licenses from file (" + licenseFile.getPath()
								+ ")");
			}
			// Loads a fresh LicenseFile from disk rather than reusing the cached one; the new
			// instance replaces the cache entry under its path.
			this.loadLicenses(LicenseFile.load(licenseFile.getFile()));
		}
	}

	private synchronized void loadLicenses(final LicenseFile licenseFile)
			throws LicenseConflictException {
		// i is the index of the last license added from this file, and -1 means none yet. It is
		// incremented only after put succeeds, so a license that conflicts is never recorded for
		// rollback.
		int i = -1;
		final int nrLicenses = licenseFile.getLicenses().size();
		final License[] tmpLicenses = new License[nrLicenses];
		try {
			for (final License license : licenseFile.getLicenses()) {
				this.licenses.put(license);
				i++;
				tmpLicenses[i] = license;
				if (this.getLog().isDebugEnabled()) {
					this.getLog().debug(
							"Added license (" + licenseFile.getPath() + ") - "
									+ license);
				}

			}
			// The file is cached only after all of its licenses were added without conflict.
			this.licenseFiles.put(licenseFile.getPath(), licenseFile);
		} catch (final LicenseConflictException lce) {
			// roll back the licenses already added from this file
			while (i >= 0) {
				this.licenses.remove(tmpLicenses[i].id());
				this.getLog().debug(
						"License conflicts - Removed license - "
								+ tmpLicenses[i]);
				i--;
			}
			throw lce;
		}
	}

	private synchronized void flushLicenses(final LicenseFile licenseFile) {
		if (licenseFile == null) {
			return;
		}
		for (final License license : licenseFile.getLicenses()) {
			// remove returns null when the id is not in the table, and only licenses that were
			// actually removed are logged.
			final License lic = this.licenses.remove(license.id());
			if (this.getLog().isDebugEnabled() && (lic != null)) {
				this.getLog().debug("Removed license - " + lic);
			}
		}
		// The cache entry is dropped only when the file no longer exists, so a file that still
		// exists keeps its entry and is reloaded under the same key.
		if (!licenseFile.exists()) {
			this.licenseFiles.remove(licenseFile.getPath());
			if (this.getLog().isDebugEnabled()) {
				this.getLog().debug(
						"License file (" + licenseFile.getPath()
								+ ") cannot be found."
								+ " It is removed from the RaldaNor"
								+ " structures");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raldanor.common.license.LicenseManager#checkLicense()
	 */
	public void checkLicense() throws LicenseFileNotFoundException,
			InvalidLicenseException, ExpiredLicenseException,
			InvalidLicenseIpException, LicenseValidationException,
			InvalidLicenseVersionException, InvalidLicenseAttributeException,
			SystemValidationException {
		// Validates the default license.ef in the license directory, not the files loaded into the
		// table.
		this.checkLicense(this.defaultLicenseFilePath);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.raldanor.common.license.LicenseManager#checkLicense(java.lang.String
	 * )
	 */
	public void checkLicense(final String pathLicenseFile)
			throws LicenseFileNotFoundException, InvalidLicenseException,
			ExpiredLicenseException, InvalidLicenseIpException,
			LicenseValidationException, InvalidLicenseVersionException,
			InvalidLicenseAttributeException, SystemValidationException {
		try {
			// A null component means every license in the file is checked; NoSuchLicenseException
			// is wrapped so that callers of this overload see only InvalidLicenseException.
			this.checkLicense(pathLicenseFile, null);
		} catch (final NoSuchLicenseException nsle) {
			throw new InvalidLicenseException(
					"Something evil just occurred", nsle);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.raldanor.common.license.LicenseManager#checkLicense(java.lang.String
	 * , java.lang.String)
	 */
	public void checkLicense(final String pathLicenseFile, final String component)
			throws LicenseFileNotFoundException, InvalidLicenseException,
			NoSuchLicenseException, ExpiredLicenseException,
			InvalidLicenseIpException, LicenseValidationException,
			InvalidLicenseVersionException, InvalidLicenseAttributeException,
			SystemValidationException {
		DefaultLicenseManager.doCheckLicenseFile(pathLicenseFile, component);
	}

	/**
	 * Static entry point that runs the same single-file validation without needing a manager
	 * instance.
	 */
	public static void checkLicenseFile(final String pathLicenseFile,
			final String component) throws LicenseFileNotFoundException,
			InvalidLicenseException, NoSuchLicenseException,
			ExpiredLicenseException, InvalidLicenseIpException,
			LicenseValidationException, InvalidLicenseVersionException,
			InvalidLicenseAttributeException, SystemValidationException {
		DefaultLicenseManager.doCheckLicenseFile(pathLicenseFile, component);
	}

	/**
	 * Validates a single file without touching the table: a void path, a missing file or an
	 * unreadable file throws LicenseFileNotFoundException. The file is then loaded from disk and
	 * each selected license is checked with one shared LicenseValidator.
	 */
	private static void doCheckLicenseFile(final String pathLicenseFile,
			final String component) throws LicenseFileNotFoundException,
			InvalidLicenseException, NoSuchLicenseException,
			ExpiredLicenseException, InvalidLicenseIpException,
			LicenseValidationException, InvalidLicenseVersionException,
			InvalidLicenseAttributeException, SystemValidationException {
		LicenseFile licenseFile = null;
		File licFile = null;
		int checkLicenses = 0;
		Collection<License> licenseCollection = null;
		LicenseValidator licenseValidator = null;

		if (Utils.isVoid(pathLicenseFile)) {
			throw new LicenseFileNotFoundException(
					"License path is empty or null.");
		}
		licFile = new File(pathLicenseFile);
		if (!licFile.exists()) {
			throw new LicenseFileNotFoundException("File (" + pathLicenseFile
					+ ") not found.");
		}
		if (!licFile.canRead()) {
			throw new LicenseFileNotFoundException("File (" + pathLicenseFile
					+ ") not readable.");
		}
		try {
			licFile = licFile.getCanonicalFile();
		} catch (final IOException e) {
			licFile = licFile.getAbsoluteFile();
		}
		licenseFile = LicenseFile.load(licFile);
		// A void component selects all licenses in the file; otherwise only the licenses returned
		// for that component are checked.
		licenseCollection = Utils.isVoid(component) ? licenseFile.getLicenses()
				: licenseFile.getLicensesBy(component);
		checkLicenses = 0;
		licenseValidator = new LicenseValidator();
		for (final License license : licenseCollection) {
			LicenseChecker.check(license, licenseValidator);
			checkLicenses++; // Only to make sure the license is not empty
		}
		// An empty selection is an error only when a component is named: component "x" with no
		// matching licenses throws NoSuchLicenseException, while a file with no licenses and no
		// component passes.
		if ((checkLicenses == 0) && !Utils.isVoid(component)) {
			throw new NoSuchLicenseException("The license path ("
					+ pathLicenseFile + ") does not contain a valid "
					+ "component: " + component);
		}
	}

	LicenseTable getLicenseTable() {
		return this.licenses;
	}

	/**
	 * This event is called when a LicensedComponent is going to be wired. At
	 * that point this component is automatically registered.
	 * 
	 * @param component
	 *            the <code>LicensedComponent</code> that is going to be wired
	 */
	public void register(final LicensedComponent component) {
		this.licensedComponentTable.register(component);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raldanor.common.license.LicenseManager#getStatus()
	 */
	public Document getStatus() {
		return this.licenseChecker.getStatus();
	}

	public Node checkResult(final HttpServletRequest request,
			final Node resultNode) throws NoSuchLicenseException {
		return this.licenseChecker.checkResult(request, resultNode);
	}

	private Log getLog() {
		// Looks the logger up on each call by the runtime class instead of holding it in a field.
		return LogFactory.getLog(this.getClass());
	}
}
