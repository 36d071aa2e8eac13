/*
 * Keeps the services of every parsed SDF in memory, indexed both per SDF and by URI, along with
 * the first agent of each SDF. parseSDF is the only method that writes: it reads the file through
 * the document cache, builds agents and services with the parser factory, passes each agent to the
 * add hook, and then swaps the SDF's entries into the maps. The lookups read those maps under the
 * same lock. getService(sdf, uri) parses first, so it sees a file that has changed.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads service definition files through the document cache, so that an SDF changed on disk is
 * read again at its next parse. Each <code>ef:agent</code> of an SDF is added with
 * {@link #add(AgentInfo)}, then its <code>ef:service</code>s are stored under their URI.
 */
public class DefaultServiceDefinitionStore implements ServiceDefinitionStore
{
	private final DocumentCache documentCache;
	private final ServiceParserFactory parserFactory;
	/**
	 * Holds the Document object last parsed for each SDF path; parseSDF compares against it by
	 * identity to skip unchanged files.
	 */
	private final Map<String, Document> parsed = new HashMap<String, Document>();
	private final Map<String, AgentInfo> agents = new HashMap<String, AgentInfo>();
	private final Map<String, Map<String, ServiceInfo>> servicesBySdf = new HashMap<String, Map<String, ServiceInfo>>();
	/**
	 * Services of all SDFs by URI; when two SDFs define the same URI, the SDF parsed last holds
	 * the entry.
	 */
	private final Map<String, ServiceInfo> services = new HashMap<String, ServiceInfo>();

	/**
	 * @param documentCache the cache the SDFs are read through
	 * @param parserFactory reads the agents and services
	 */
	public DefaultServiceDefinitionStore(final DocumentCache documentCache, final ServiceParserFactory parserFactory)
	{
		this.documentCache = documentCache;
		this.parserFactory = parserFactory;
	}

	/** {@inheritDoc} */
	public synchronized void parseSDF(final String sdf) throws SdfParsingException
	{
		final Document document;
		try
		{
			document = documentCache.getDocument(sdf);
		}
		catch (final DocumentCreateException dce)
		{
			throw new SdfParsingException("unable to read SDF (" + sdf + ")", dce);
		}
		// The parse is skipped only when the cache returns the very object stored at the last
		// successful parse; any other Document, such as a re-read file, is parsed in full.
		if ( parsed.get(sdf) == document )
		{
			return;
		}
		final Map<String, ServiceInfo> sdfServices = new HashMap<String, ServiceInfo>();
		AgentInfo first = null;
		final NodeList agentList = document.getElementsByTagName("ef:agent");
		for ( int i = 0; i < agentList.getLength(); i++ )
		{
			final Element agentElement = (Element) agentList.item(i);
			final AgentInfo agent = parserFactory.createAgent(agentElement, sdf);
			// The add hook runs under the store's lock, before this agent's services are read.
			add(agent);
			if ( first == null )
			{
				first = agent;
			}
			final NodeList serviceList = agentElement.getElementsByTagName("ef:service");
			for ( int j = 0; j < serviceList.getLength(); j++ )
			{
				final ServiceInfo service = parserFactory.createService((Element) serviceList.item(j), agent);
				sdfServices.put(service.getURI(), service);
			}
		}
		// The maps are written only after every agent and service was read, so an SDF that fails
		// halfway leaves the previous parse in place.
		final Map<String, ServiceInfo> old = servicesBySdf.put(sdf, sdfServices);
		if ( old != null )
		{
			// Drops the previous parse's URIs before adding the new ones, so a service deleted
			// from the SDF no longer answers getService(uri).
			services.keySet().removeAll(old.keySet());
		}
		services.putAll(sdfServices);
		// Only the first ef:agent is remembered for getAgent; an SDF without agents stores null.
		agents.put(sdf, first);
		parsed.put(sdf, document);
		if ( getLog().isDebugEnabled() )
		{
			getLog().debug("parsed (" + sdf + "): " + sdfServices.keySet());
		}
	}

	/**
	 * Called for every agent of a parsed SDF; editions refuse the agents they do not allow.
	 *
	 * @param agentInfo the agent
	 */
	public void add(final AgentInfo agentInfo)
	{
		if ( getLog().isDebugEnabled() )
		{
			getLog().debug("adding agent (" + agentInfo + ")");
		}
	}

	/** {@inheritDoc} */
	public void ensureSDF(final String sdf)
	{
		try
		{
			parseSDF(sdf);
		}
		catch (final SdfParsingException spe)
		{
			getLog().error("unable to parse (" + sdf + ")", spe);
		}
	}

	/** {@inheritDoc} */
	public synchronized ServiceInfo getService(final String uri)
	{
		return services.get(uri);
	}

	/** {@inheritDoc} */
	public synchronized ServiceInfo getService(final String sdf, final String uri)
	{
		try
		{
			parseSDF(sdf);
		}
		catch (final SdfParsingException spe)
		{
			getLog().warn("unable to parse (" + sdf + ")", spe);
			return null;
		}
		// After a successful parseSDF the SDF always has an entry here, possibly empty, so only
		// the inner lookup can give null.
		return servicesBySdf.get(sdf).get(uri);
	}

	/** {@inheritDoc} */
	public synchronized AgentInfo getAgent(final String sdf)
	{
		return agents.get(sdf);
	}

	/**
	 * @return the log of the store
	 */
	protected Log getLog()
	{
		// Looks the log up on every call by the runtime class, so a subclass logs under its own
		// name.
		return LogFactory.getLog(getClass());
	}
}
