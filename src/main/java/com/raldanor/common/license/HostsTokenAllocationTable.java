package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * Tracks hosts holding a token and hosts turned away. licensedHosts keeps token order for
 * releasing from the end. licensedHostsSet must hold exactly the same hosts for fast lookup.
 * Unlicensed hosts keep insertion order.
 */
class HostsTokenAllocationTable {

	private static final Log itsLog = LogFactory
			.getLog(HostsTokenAllocationTable.class.getName());

	private LinkedList<String> licensedHosts;

	private Set<String> licensedHostsSet;

	private Set<String> unlicensedHostsSet;

	/**
	 * Default constructor.
	 */
	protected HostsTokenAllocationTable() {
		this.licensedHosts = new LinkedList<String>();
		this.licensedHostsSet = new HashSet<String>();
		this.unlicensedHostsSet = new LinkedHashSet<String>();
	}

	/**
	 * Drops the cached hosts that are no longer in the hosts list.
	 * 
	 * @param hostlist
	 *            the hosts list
	 */
	protected synchronized void keep(final Properties hostlist) {
		// A null list drops every host, licensed or not.
		if (hostlist == null) {
			this.licensedHostsSet.clear();
			this.licensedHosts.clear();
			this.unlicensedHostsSet.clear();
			return;
		}
		// remove the tokens
		ListIterator<String> hostsIterator = this.licensedHosts
				.listIterator();
		while (hostsIterator.hasNext()) {
			final String hostname = hostsIterator.next();
			// Removed from list and set together so the two stay in step.
			if (!hostlist.containsKey(hostname)) {
				// not found ... remove it
				hostsIterator.remove();
				this.licensedHostsSet.remove(hostname);
			}
		}
		// remove the unlicensed hosts
		Iterator<String> unlicHostsIterator = this.unlicensedHostsSet
				.iterator();
		while (unlicHostsIterator.hasNext()) {
			if (!hostlist.containsKey(unlicHostsIterator.next())) {
				unlicHostsIterator.remove();
			}
		}
	}

	/**
	 * Increments the number of connections.
	 * 
	 * @param host
	 *            the host that is asking for a token
	 * @return the number of connections
	 */
	protected synchronized int getToken(final String host) {
		// A host already holding a token is not added twice. The result is the total tokens held.
		// Acquiring one also clears the host from the unlicensed set.
		if (!Utils.isVoid(host) && !this.hasToken(host)) {
			this.licensedHosts.add(host);
			this.licensedHostsSet.add(host);
			this.unlicensedHostsSet.remove(host);
			if (HostsTokenAllocationTable.itsLog.isDebugEnabled()) {
				HostsTokenAllocationTable.itsLog.debug("Host (" + host
						+ ") - acquired token (" + 1 + ")" + " - now total ("
						+ this.licensedHosts.size() + ")");
			}
		}
		return this.licensedHosts.size();
	}

	/**
	 * Decrement the number of connections.
	 * 
	 * @param host
	 *            the host that is releasing the token
	 * @return the number of connections
	 */
	protected synchronized int releaseToken(final String host) {
		// A released host moves to the unlicensed set until it gets a token again.
		if (!Utils.isVoid(host) && this.hasToken(host)) {
			HostsTokenAllocationTable.itsLog
					.debug("Releasing license token for host (" + host
							+ ")");
			this.licensedHosts.remove(host);
			this.licensedHostsSet.remove(host);
			this.unlicensedHostsSet.add(host);
		}
		return this.licensedHosts.size();
	}

	/**
	 * Releases the token of the last licensed host.
	 * 
	 * @return the number of connections
	 */
	protected synchronized int releaseToken() {
		try {
			// Releases the most recently licensed host; with none held, returns 0.
			return this.releaseToken(this.licensedHosts.getLast());
		} catch (final NoSuchElementException e) {
			return this.licensedHosts.size();
		}
	}

	/**
	 * Releases the specified number of tokens. If the tokens specified exceeds
	 * the number of available tokens, only the number of available tokens are
	 * released.
	 * 
	 * @param nrTokens
	 *            number of tokens to be released
	 * @return the number of connections
	 */
	protected synchronized int releaseTokens(final int nrTokens) {
		// The bound is read once, so at most min(nrTokens, tokens) are released. For example, 5
		// requested with 3 held releases 3 and returns 0. A value of zero or less releases
		// nothing.
		final int tokens = this.tokens();
		for (int i = 0; (i < nrTokens) && (i < tokens); i++) {
			this.releaseToken();
		}
		return this.licensedHosts.size();
	}

	/**
	 * Checks if the host already has a token.
	 * 
	 * @param host
	 *            the host
	 * @return true if the host has a token
	 */
	protected boolean hasToken(final String host) {
		if (Utils.isVoid(host)) {
			return false;
		}
		return this.licensedHostsSet.contains(host);
	}

	/**
	 * Registers an unlicensed host.
	 * 
	 * @param host
	 *            the host
	 */
	protected synchronized int registerUnlicensedHost(final String host) {
		// A token holder is demoted through releaseToken, which adds it to the unlicensed set.
		if (this.hasToken(host)) {
			this.releaseToken(host);
		} else {
			this.unlicensedHostsSet.add(host);
		}
		return this.unlicensedHostsSet.size();
	}

	/**
	 * Unregisters an unlicensed host.
	 * 
	 * @param host
	 *            the host
	 */
	protected synchronized int unregisterUnlicensedHost(final String host) {
		this.unlicensedHostsSet.remove(host);
		return this.unlicensedHostsSet.size();
	}

	/**
	 * Unregisters a number of unlicensed hosts.
	 * 
	 * @param nr
	 *            the number of unlicensed hosts to unregister
	 */
	protected synchronized int unregisterUnlicensedHosts(final int nr) {
		Iterator<String> iterator = this.unlicensedHostsSet.iterator();
		// Drops the oldest unlicensed hosts first; nr above the set size empties it.
		for (int i = 0; (i < nr) && iterator.hasNext(); i++) {
			iterator.next();
			iterator.remove();
		}
		return this.unlicensedHostsSet.size();
	}

	/**
	 * Checks if this is an unlicensed host.
	 * 
	 * @param host
	 *            the host
	 */
	protected boolean isUnlicensedHost(final String host) {
		if (Utils.isVoid(host)) {
			return false;
		}
		// Holding a token overrides any unlicensed entry.
		return (!this.hasToken(host) && this.unlicensedHostsSet
				.contains(host)) ? true : false;
	}

	/**
	 * Gets the number of unlicensed hosts.
	 * 
	 * @return the number of unlicensed hosts
	 */
	protected int unlicensedHosts() {
		return this.unlicensedHostsSet.size();
	}

	/**
	 * Gets the number of connections.
	 * 
	 * @return the number of connections
	 */
	protected int tokens() {
		return this.licensedHosts.size();
	}

	/**
	 * Gets the host that consume of the tokens
	 * 
	 * @return string array of host that consume tokens
	 */
	protected String[] hosts() {
		// Copy in token order, oldest first.
		return this.licensedHosts.toArray(new String[this.licensedHosts
				.size()]);
	}
}
