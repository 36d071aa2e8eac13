/*
 * Adapts spoolers to a generic query matcher. The constructor hands the query string to the
 * superclass, and each spooler to be tested is wrapped by buildMatchedEntity in an entity that
 * answers resource lookups by name. A resource name maps to string values taken from fixed spooler
 * properties, from the spooler's metadata (with a "metadata." prefix) or from its guest ids. Each
 * entity memoizes every lookup and builds its metadata map lazily on the first metadata lookup.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.quaronia.neutro.master.exceptions.InvalidTokenCreationException;
import com.quaronia.neutro.master.exceptions.InvalidTokenOperationException;
import com.quaronia.neutro.master.requirements.AbstractMatcher;
import com.quaronia.neutro.master.requirements.ComparableResource;
import com.quaronia.neutro.master.requirements.MatchedEntity;
import com.quaronia.neutro.master.requirements.Matcher;
import com.quaronia.neutro.master.requirements.StringComparableResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

/**
 * it is not thread safe since a cache is used 
 */
public class SpoolerMatcher  extends AbstractMatcher<Spooler>  implements Matcher<Spooler> {
	
	/**
	 * Keeps spoolers whose hidden flag is anything but "true". A missing key resolves to "", so
	 * spoolers without the key count as visible.
	 */
	public static final String Q_VISIBLE_SPOOLERS = "metadata.EF_SPOOLER_HIDDEN != \"true\"";
	/**
	 * Matches only spoolers whose type metadata is exactly "data"; a missing key resolves to ""
	 * and fails.
	 */
	public static final String Q_DATA_SPOOLERS    = "metadata.EF_SPOOLER_TYPE == \"data\"";
	
	//
	// Matched entities implementation
	//
	static class SpoolerMatchedEntity implements MatchedEntity {

		private final Spooler spooler;
		/**
		 * Stays null until the first "metadata." lookup, then holds the key-to-metadata map built
		 * by metadataCache().
		 */
		private Map<String, Spooler.Metadata> metadataCache;
		/**
		 * Memo from resource name to its values, kept per entity. Unknown names are stored too, as
		 * empty lists.
		 */
		private final Map<String, List<String>> resourceCache = 
				new HashMap<String, List<String>>();
		private final String id;
		
		public SpoolerMatchedEntity(Spooler spooler) {
			this.spooler = spooler;
			this.id = spooler.getURI();
		}
		
		/**
		 * Built once from getAllMetadata(). If two entries share a key, the later one wins,
		 * because put overwrites.
		 */
		private Map<String, Spooler.Metadata> metadataCache() {
			if (metadataCache != null) {
				return metadataCache;
			}
			
		    final Collection<Spooler.Metadata> allMetadata = spooler.getAllMetadata();
		    
		    metadataCache = new HashMap<String, Spooler.Metadata>(allMetadata.size());
		    
		    // populate the cache
		    for (Spooler.Metadata metadata : allMetadata) {
		    	metadataCache.put(metadata.getKey(), metadata);
		    }
		  
		    // metadata cache populated
		    return metadataCache;
		}
		
		public String getId() { return id; }

		public ComparableResource buildResource(String resourceName) {
			List<String> values = resourceValue(resourceName);			
			return new StringComparableResource(resourceName, values);
		}

		/**
		 * Unrecognised names fall through every branch and yield an empty list, which hasResource
		 * reports as absent.
		 */
		private List<String> resourceValue(String resourceName) {
			if (resourceCache.containsKey(resourceName)) {
				return resourceCache.get(resourceName);
			}
			
			List<String> values = new ArrayList<String>();
			if (resourceName.equals("uri")) {
				values.add(spooler.getURI());
			} 
			else if (resourceName.equals("name")) {
				values.add(spooler.getName());
			}
			else if (resourceName.equals("owner")) {
				values.add(spooler.getOwnerName());
			} 
			else if (resourceName.equals("agent.name")) {
				values.add(spooler.getAgent().getName());
			} 
			else if (resourceName.equals("agent.authority")) {
				values.add(spooler.getAgent().getAuthority());
			}
			else if (resourceName.equals("agent.local")) {
				values.add(String.valueOf(spooler.getAgent().isLocal()));
			}
			else if (resourceName.equals("creationTime")) {
				values.add(String.valueOf(spooler.creationTime()));
			}
			else if (resourceName.startsWith("metadata.")) {
				
				// strip the prefix
				Spooler.Metadata metadata = metadataCache().get(
						resourceName.substring("metadata.".length()));
				
				// A missing key adds nothing here, so the empty-list check below supplies "". For
				// example, "metadata.EF_SPOOLER_HIDDEN" on a spooler without that key yields [""].
				if (metadata != null) {
					values.add(metadata.getValue());
				}
				if (values.isEmpty()) {
					values.add("");
				}
			}
			else if (resourceName.equals("guests.username")) {
				
				for (SpoolerGuest spoolerGuest : spooler.getGuests()) {
					values.add(spoolerGuest.getId());
				}
				// A spooler with no guests yields [""] rather than an empty list, so the resource
				// still counts as present.
				if (values.isEmpty()) {
					values.add("");
				}
			}			
			// Stored before returning, so later calls with this name reuse this same list without
			// querying the spooler again.
			resourceCache.put(resourceName, values);
			return values;
		}

		/**
		 * True for every recognised name, because the metadata and guest branches fall back to "".
		 * False only for names no branch handles.
		 */
		public boolean hasResource(String resourceName) {
			return !resourceValue(resourceName).isEmpty();
		}		
	}	
	
	public SpoolerMatcher(String query) throws InvalidTokenCreationException, InvalidTokenOperationException, ScriptException {
		super(query, false);
		
		getEfLog().debug(String.format("Instantiated query (%s)", query));
	}

	@Override
	protected MatchedEntity buildMatchedEntity(Spooler spooler) {
		return new SpoolerMatchedEntity(spooler);
	}

	protected Log getEfLog() {
		// Looked up on every call rather than kept in a field.
		return LogFactory.getLog(getClass());
	}

}
