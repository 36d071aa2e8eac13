/*
 * Wraps a Quartz trigger and renders it as a single ef:trigger element. Each call builds a new
 * document whose root is that element.
 */
package com.raldanor.scheduler;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.utils.OutputUtils;

import java.util.Date;

import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What a trigger is: its id, group, job and fire times.
 */
public class TriggerDetails
{
	private final Trigger trigger;

	/**
	 * @param trigger the Quartz trigger
	 */
	TriggerDetails(final Trigger trigger)
	{
		this.trigger = trigger;
	}

	/**
	 * @return <code>ef:trigger id= group= job= next-fire-time= previous-fire-time=</code> (epoch
	 *         milliseconds, absent when none), in a document of its own
	 */
	public Node toNode()
	{
		// The element is owned by this new document, so callers must import it before inserting it
		// anywhere else.
		final Document document = Utils.locate(DocParser.class).newDocument();
		final Element element = document.createElementNS(OutputUtils.EF_NS, "ef:trigger");
		element.setAttribute("id", trigger.getKey().getName());
		element.setAttribute("group", trigger.getKey().getGroup());
		element.setAttribute("job", trigger.getJobKey().toString());
		// Times are written as decimal epoch milliseconds; a null fire time leaves its attribute
		// out instead of writing an empty value.
		setTime(element, "next-fire-time", trigger.getNextFireTime());
		setTime(element, "previous-fire-time", trigger.getPreviousFireTime());
		document.appendChild(element);
		return element;
	}

	private static void setTime(final Element element, final String name, final Date date)
	{
		if ( date != null )
		{
			element.setAttribute(name, String.valueOf(date.getTime()));
		}
	}
}
