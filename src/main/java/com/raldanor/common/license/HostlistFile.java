package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the licensed host names as Properties keys and reloads them when the file appears,
 * disappears or changes.
 */
class HostlistFile {

	private static final Log itsLog = LogFactory
			.getLog(HostlistFile.class.getName());

	/** Location of the hostlist file. */
	private final File hlFile;

	/** Source representing the file. */
	private Source hlFileSource = null;

	/** This is used to create <code>FileSource</code>-s. */
	private final SourceFactory sourceFactory;

	/** Licensed host names. */
	private Properties hostlist;

	/** Was just cancelled? */
	private boolean justCancelled;

	/**
	 * Default constructor. The hostlist file location is constructed by
	 * concatenating the license path and the file
	 * <code>license.hostlist</code>.
	 */
	HostlistFile() {
		this(LicenseUtil.getLicensePath() + File.separator + "license.hostlist");
	}

	/**
	 * Creates a new <code>HostlistFile</code> object.
	 * 
	 * @param filePath
	 *            the hostlist file location
	 */
	protected HostlistFile(final String filePath) {
		this(new File(filePath));
	}

	/**
	 * Creates a new observable <code>HostlistFile</code> object.
	 * 
	 * @param file
	 *            the <code>File</code> object that we want to monitor
	 */
	protected HostlistFile(final File file) {
		this.sourceFactory = LicenseUtil.getSourceFactory();
		this.hostlist = new Properties();
		this.hlFile = file;
		// A missing file leaves an empty list and no source; wasModified loads it once it appears.
		if (this.hlFile.exists()) {
			this.refreshDataSource();
		}
	}

	/**
	 * Clears the hosts list and the source of this wrapper.
	 */
	private synchronized void clearAll() {
		this.hostlist.clear();
		this.hlFileSource = null;
	}

	/**
	 * Returns the licensed hosts, reloading them first if the hostlist file
	 * was modified.
	 * 
	 * @return a <CODE>Properties</CODE> containing the hosts.
	 */
	protected Properties hosts() {
		// containsHost does not refresh, so it sees the list as of the last hosts() or
		// wasModified() call.
		if (this.wasModified()) {
			this.refreshDataSource();
		}
		return this.hostlist;
	}

	/**
	 * Controlla se l'host e' presente tra quelli autorizzati.
	 * 
	 * @param hostname
	 *            l'host da controllare
	 * @return <CODE>true</CODE> se l'host puo' usare la licenza,
	 *         <CODE>false</CODE> altrimenti
	 */
	protected boolean containsHost(final String hostname) {
		if (Utils.isVoid(hostname)) {
			return false;
		}
		// Only keys count; each host's value is ignored. Matching is exact and case-sensitive.
		return this.hostlist.containsKey(hostname);
	}

	/**
	 * Checks if the internal hosts list is still consistent with the hostlist
	 * file.
	 * 
	 * @return <CODE>true</CODE> the internal list has been modified,
	 *         <CODE>false</CODE> it hasn't
	 */
	protected synchronized boolean wasModified() {
		// With no source, report true if the file just appeared (and load it) or if exists()
		// recorded a removal since the last call.
		if (this.hlFileSource == null) {
			if (this.hlFile.exists()) {
				HostlistFile.itsLog.warn("Licensed host list file ("
						+ this.hlFile + ") has been introduced.");
				this.refreshDataSource();
				return true;
			}
			return this.justCancelled();
		}
		// this.hlFileSource is != null ...
		if (!this.hlFile.exists()) {
			HostlistFile.itsLog.warn("Licensed host list file ("
					+ this.hlFile + ") has been removed.");
			this.clearAll();
			return true;
		}
		return this.hlFileSource.wasModified();
	}

	/**
	 * aggiorna la lista di hosts
	 */
	private synchronized void refreshDataSource() {
		// Cleared first so a failed read leaves an empty list rather than a stale one.
		this.hostlist.clear();

		if (this.hlFile.exists()) {
			InputStream inputStream;
			try {
				if (this.hlFileSource == null) {
					this.hlFileSource = this.sourceFactory
							.create(this.hlFile.getAbsolutePath());
				}
				inputStream = this.hlFileSource.getInputStream();
				this.hostlist.load(inputStream);
				inputStream.close();

			} catch (final IOException exc) {
				HostlistFile.itsLog.error("Error reading file ("
						+ this.hlFile + ")", exc);
			} catch (final SourceCreateException sce) {
				HostlistFile.itsLog.error("Error creatiung FileSource for "
						+ "file (" + this.hlFile + ")", sce);
			}
		}
	}

	/**
	 * Checks if the hostlist file exists.
	 * 
	 * @return <CODE>true</CODE> if the hostlist file exists,
	 *         <CODE>false</CODE> otherwise
	 */
	protected boolean exists() {
		final boolean exists = this.hlFile.exists();
		// The removal is recorded because clearAll drops the source, and wasModified would
		// otherwise miss it.
		if (!exists && (this.hlFileSource != null)) {
			HostlistFile.itsLog.warn("Licensed host list file ("
					+ this.hlFile + ") has been removed.");
			this.setJustCancelled(true);
			this.clearAll();
		}
		return exists;
	}

	private void setJustCancelled(final boolean cancelled) {
		this.justCancelled = cancelled;
	}

	/**
	 * Reads and resets the flag, so each recorded removal reports true once.
	 */
	private boolean justCancelled() {
		if (this.justCancelled) {
			this.setJustCancelled(false);
			return true;
		}
		return false;
	}
}
