/*
 * Keeps the licensed components registered during wiring as an ordered set without duplicates.
 * Access is serialised on the table's monitor.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The licensed components wired so far, each once, in wiring order.
 */
public class LicensedComponentTable {

	/**
	 * A LinkedHashSet keeps first-registration order and ignores a second add of an equal
	 * component.
	 */
	private final Set<LicensedComponent> components = new LinkedHashSet<LicensedComponent>();

	/**
	 * Records a component; null is ignored.
	 * 
	 * @param component
	 *            the component being wired
	 */
	public synchronized void register(final LicensedComponent component) {
		// add returns false for a component already held, so the short-circuit logs only its first
		// registration.
		if ((component != null) && this.components.add(component)
				&& this.getLog().isDebugEnabled()) {
			this.getLog().debug("Registered licensed component " + component);
		}
	}

	private Log getLog() {
		return LogFactory.getLog(this.getClass());
	}
}
