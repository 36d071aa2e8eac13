/*
 * Inlines embedded services into a service element, changing it in place. For each ef:embed,
 * expand copies the referenced service into the agent's document and expands that copy with the
 * chain of ids above it. It then moves the copy's children in front of the ef:embed and removes
 * the ef:embed. An ef:embed whose id is unknown, or already on the chain, is removed with nothing
 * in its place.
 */
package com.raldanor.server;

import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Expands the <code>ef:embed id=</code> elements of a service: each is replaced by the contents of
 * the service of that id (from the same agent element, else from the store), embeds inside them
 * included. A service is embedded once along a chain, so cycles end.
 */
public final class EmbedExpander
{
	private EmbedExpander()
	{
	}

	/**
	 * @param agent the <code>ef:agent</code> element holding the service
	 * @param serviceId the id of the service whose embeds are expanded
	 */
	public static void expandServiceEmbeds(final Element agent, final String serviceId)
	{
		final Element service = findService(agent, serviceId);
		if ( service != null )
		{
			final Set<String> chain = new HashSet<String>();
			chain.add(serviceId);
			expand(agent, service, chain);
		}
	}

	private static void expand(final Element agent, final Element service, final Set<String> chain)
	{
		final NodeList embeds = service.getElementsByTagName("ef:embed");
		// The list is live and in document order, so walking backwards keeps the earlier indices
		// valid. The content put in place holds no ef:embed, because the copy was expanded first.
		for ( int i = embeds.getLength() - 1; i >= 0; i-- )
		{
			final Element embed = (Element) embeds.item(i);
			final String id = embed.getAttribute("id");
			final Element embedded = chain.contains(id) ? null : findService(agent, id);
			if ( embedded != null )
			{
				// Each branch gets its own chain, so sibling embeds may name the same service and
				// only ancestors are blocked. If A embeds B and B embeds A, the inner embed of A
				// is dropped.
				final Set<String> inner = new HashSet<String>(chain);
				inner.add(id);
				// Importing copies even a service from the same document, so the definition it
				// came from is never changed.
				final Element copy = (Element) agent.getOwnerDocument().importNode(embedded, true);
				expand(agent, copy, inner);
				while ( copy.getFirstChild() != null )
				{
					embed.getParentNode().insertBefore(copy.getFirstChild(), embed);
				}
			}
			embed.getParentNode().removeChild(embed);
		}
	}

	private static Element findService(final Element agent, final String id)
	{
		final NodeList services = agent.getElementsByTagName("ef:service");
		for ( int i = 0; i < services.getLength(); i++ )
		{
			if ( id.equals(((Element) services.item(i)).getAttribute("id")) )
			{
				return (Element) services.item(i);
			}
		}
		final ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
		final ServiceInfo info = store == null ? null : store.getService("//" + agent.getAttribute("id") + "/" + id);
		return info == null ? null : info.getElement();
	}
}
