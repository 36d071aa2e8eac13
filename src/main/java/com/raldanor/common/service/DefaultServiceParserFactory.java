/*
 * Turns SDF elements into AgentInfo and ServiceInfo objects, choosing the agent kind from its
 * location elements and rejecting services without an id.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads <code>ef:agent</code> and <code>ef:service</code> elements.
 */
public class DefaultServiceParserFactory implements ServiceParserFactory
{
	private static final String EF_LOCATION = "ef:location";
	private static final String EF_LOCATION_LIST = "ef:location-list";

	/** {@inheritDoc} */
	public AgentInfo createAgent(final Element agent, final String sdf)
	{
		final String id = agent.getAttribute("id");
		final String authority = agent.getAttribute("authority");
		final NodeList lists = agent.getElementsByTagName(EF_LOCATION_LIST);
		// An ef:location-list wins over a plain ef:location: only the first list's locations are
		// used, trimmed and in document order, and an empty list still yields a composite agent.
		if ( lists.getLength() > 0 )
		{
			final List<String> urls = new ArrayList<String>();
			final NodeList locations = ((Element) lists.item(0)).getElementsByTagName(EF_LOCATION);
			for ( int i = 0; i < locations.getLength(); i++ )
			{
				urls.add(locations.item(i).getTextContent().trim());
			}
			return new CompositeAgentInfo(id, sdf, authority, urls);
		}
		// Searches all descendants, so the first ef:location anywhere below the agent is taken;
		// missing or blank text gives a null URL.
		final NodeList locations = agent.getElementsByTagName(EF_LOCATION);
		final String url = locations.getLength() > 0 ? locations.item(0).getTextContent().trim() : null;
		return new AgentInfo(id, sdf, authority, Utils.isVoid(url) ? null : url);
	}

	/** {@inheritDoc} */
	public ServiceInfo createService(final Element service, final AgentInfo agent) throws SdfParsingException
	{
		// getAttribute gives an empty string for a missing id, which counts as void; the id is
		// checked here because the service URI is built from it.
		if ( Utils.isVoid(service.getAttribute("id")) )
		{
			throw new SdfParsingException("a service of agent (" + agent.getName() + ") in ("
					+ agent.getFile() + ") has no id");
		}
		return new ServiceInfo(service, agent);
	}
}
