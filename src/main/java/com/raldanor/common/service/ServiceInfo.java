/*
 * Wraps one ef:service element and the agent that holds it. The constructor reads the actions and
 * option ids once, eagerly, and fixes the spooler time to live. Name, authority and URI are read
 * from the element on each call, so the element must stay unchanged.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A service of a service definition file: <code>ef:service id= [authority=]</code> with its
 * <code>ef:name</code>, <code>ef:option</code>s, <code>ef:action</code>s and an optional
 * <code>ef:spooler ttl=</code> (else the agent's, else <code>ef.spooler.ttl</code>, one day).
 */
public class ServiceInfo
{
	private final Element element;
	private final AgentInfo agent;
	private final List<ActionInfo> actions = new ArrayList<ActionInfo>();
	/**
	 * Insertion-ordered set: option ids keep SDF order and a repeated id is kept once.
	 */
	private final Set<String> options = new LinkedHashSet<String>();
	private final SpoolerDefinition spooler;

	/**
	 * The spooler a run of the service creates.
	 */
	public static final class SpoolerDefinition
	{
		private final long timeToLive;

		SpoolerDefinition(final long timeToLive)
		{
			this.timeToLive = timeToLive;
		}

		/**
		 * @return the spooler's time to live in milliseconds: 0 keeps it forever, below 0 no
		 *         spooler is kept
		 */
		public long timeToLive()
		{
			return timeToLive;
		}
	}

	/**
	 * @param element the <code>ef:service</code> element
	 * @param agent the agent holding it
	 */
	public ServiceInfo(final Element element, final AgentInfo agent)
	{
		this.element = element;
		this.agent = agent;
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		final NodeList actionList = element.getElementsByTagName("ef:action");
		for ( int i = 0; i < actionList.getLength(); i++ )
		{
			actions.add(new ActionInfo((Element) actionList.item(i)));
		}
		final NodeList optionList = element.getElementsByTagName("ef:option");
		for ( int i = 0; i < optionList.getLength(); i++ )
		{
			options.add(((Element) optionList.item(i)).getAttribute("id"));
		}
		String ttl = spoolerTTL(element);
		if ( ttl == null )
		{
			// The parent node is the agent element when the service sits directly below it.
			ttl = spoolerTTL((Element) element.getParentNode());
		}
		spooler = new SpoolerDefinition(TTL.getTime(ttl == null ? Utils.getProperty("ef.spooler.ttl", "1d") : ttl));
	}

	private static String spoolerTTL(final Element parent)
	{
		// Unlike the other lookups, this scans only direct children, and the first ef:spooler
		// wins; one without a ttl attribute gives an empty string, not null, which stops the
		// fallback to the parent.
		for ( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if ( "ef:spooler".equals(child.getNodeName()) )
			{
				return ((Element) child).getAttribute("ttl");
			}
		}
		return null;
	}

	/**
	 * @return the service URI, //AGENT/ID
	 */
	public String getURI()
	{
		// For agent name A and id s1 this gives //A/s1, the key under which the store files the
		// service.
		return "//" + agent.getName() + "/" + element.getAttribute("id");
	}

	/**
	 * @return the path of the SDF defining the service
	 */
	public String getFile()
	{
		return agent.getFile();
	}

	/**
	 * @return the agent that runs the service
	 */
	public AgentInfo getAgentInfo()
	{
		return agent;
	}

	/**
	 * @return the <code>ef:service</code> element, not to be changed
	 */
	public Element getElement()
	{
		return element;
	}

	/**
	 * @return the text of <code>ef:name</code>, else the service id
	 */
	public String getName()
	{
		final NodeList names = element.getElementsByTagName("ef:name");
		// Uses the first ef:name below the element; a missing or blank one falls back to the id
		// attribute.
		final String name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : null;
		return Utils.isVoid(name) ? element.getAttribute("id") : name;
	}

	/**
	 * @return the authority that authenticates the service's users: its own, else its agent's
	 */
	public String getAuthority()
	{
		final String authority = element.getAttribute("authority");
		return Utils.isVoid(authority) ? agent.getAuthority() : authority;
	}

	/**
	 * @return the spooler definition of the service
	 */
	public SpoolerDefinition getSpooler()
	{
		return spooler;
	}

	/**
	 * @return the ids of the service's options
	 */
	public Set<String> getOptionIds()
	{
		// Read-only view over the set filled by the constructor.
		return Collections.unmodifiableSet(options);
	}

	/**
	 * @param id an action id, or null for the default (first) action
	 * @return the action, or null when the service has none of that id
	 */
	public ActionInfo getAction(final String id)
	{
		for ( ActionInfo action : actions )
		{
			// A void id matches the first action: with actions run and stop, getAction(null)
			// returns run; a service without actions always gives null.
			if ( Utils.isVoid(id) || id.equals(action.getId()) )
			{
				return action;
			}
		}
		return null;
	}

	/**
	 * @return the actions of the service, in SDF order
	 */
	public List<ActionInfo> getActions()
	{
		return Collections.unmodifiableList(actions);
	}

	@Override
	public String toString()
	{
		return getURI() + " (" + getFile() + ")";
	}
}
