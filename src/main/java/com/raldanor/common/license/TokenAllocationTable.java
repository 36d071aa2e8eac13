/*
 * Counts tokens per license id and per host, in one HostsTokenAllocationTable per license created
 * on first use. All methods synchronise on this table, so a lookup over all licenses is never
 * interleaved with a grant or a release.
 */
package com.raldanor.common.license;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The hosts holding a token, one HostsTokenAllocationTable per license id. A host holds at most
 * one token, under one license.
 */
public class TokenAllocationTable {

	/**
	 * Keyed by license id; a HashMap, so iteration over licenses follows no fixed order.
	 */
	private final Map<String, HostsTokenAllocationTable> tables =
			new HashMap<String, HostsTokenAllocationTable>();

	/**
	 * Gives the host a token under the license.
	 * 
	 * @return the number of tokens held under the license
	 */
	synchronized int getToken(final String licenseId, final String host) {
		// The per-license table is created lazily on the first grant under that id. Reads such as
		// tokens never create one.
		HostsTokenAllocationTable table = this.tables.get(licenseId);
		if (table == null) {
			table = new HostsTokenAllocationTable();
			this.tables.put(licenseId, table);
		}
		return table.getToken(host);
	}

	/**
	 * @return the id of the license under which the host holds a token, or null
	 */
	synchronized String holder(final String host) {
		// Returns the first license found whose table reports the host. With HashMap order, which
		// license that is depends on the map if more than one reports it.
		for (final Map.Entry<String, HostsTokenAllocationTable> entry : this.tables
				.entrySet()) {
			if (entry.getValue().hasToken(host)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Releases the host's token, whichever license it is held under.
	 */
	synchronized void releaseToken(final String host) {
		// Every license table is asked to release the host, whether or not it holds a token there.
		for (final HostsTokenAllocationTable table : this.tables.values()) {
			table.releaseToken(host);
		}
	}

	/**
	 * @return the number of tokens held under the license
	 */
	synchronized int tokens(final String licenseId) {
		final HostsTokenAllocationTable table = this.tables.get(licenseId);
		// An id never granted under counts as zero tokens.
		return (table == null) ? 0 : table.tokens();
	}

	/**
	 * Drops the tokens held under any license not in licenseIds.
	 */
	synchronized void keepLicenses(final Collection<String> licenseIds) {
		// retainAll on the key view removes the dropped licenses' tables from the map itself, so
		// their tokens are gone, and a later grant starts a new table.
		this.tables.keySet().retainAll(licenseIds);
	}

	/**
	 * Drops the tokens of the hosts not in the licensed host list.
	 */
	synchronized void keepHosts(final Properties hostlist) {
		// Each license table filters its own hosts against the same list.
		for (final HostsTokenAllocationTable table : this.tables.values()) {
			table.keep(hostlist);
		}
	}
}
