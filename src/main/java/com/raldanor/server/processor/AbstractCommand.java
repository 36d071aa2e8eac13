/*
 * Base of the post-processing commands. A concrete command implements execute to rewrite the DOM
 * of a service's output. It uses getTags to take a stable snapshot of its elements, getUser to
 * read the caller from the environment map, and getProperty for settings the processor injects
 * through setProperties before the first run. requireClientSession lets the processor skip a
 * command during scheduled runs.
 */
package com.raldanor.server.processor;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A command of the post-processor: it fills or acts on the tags it handles in a service's output.
 * The environment holds "repository" (the SpoolerRepository), "log" and "user".
 */
public abstract class AbstractCommand
{
	private static final String DEFAULT_PATTERN = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Starts empty, so getProperty returns null rather than failing for a command never
	 * configured.
	 */
	private Properties properties = new Properties();

	/**
	 * @param document the output of a service
	 * @param environment the environment of the run
	 * @return the processed document
	 */
	public abstract Document execute(Document document, Map<String, Object> environment);

	/**
	 * @return true when the command only runs for a client's request, not for a scheduled run
	 */
	public boolean requireClientSession()
	{
		return true;
	}

	/**
	 * Sets the command's properties, as processor.conf gives them.
	 */
	void setProperties(final Properties properties)
	{
		this.properties = properties;
	}

	/**
	 * @return the command property from processor.conf, or null
	 */
	protected String getProperty(final String name)
	{
		return properties.getProperty(name);
	}

	/**
	 * @return the user of the environment, or null
	 */
	protected User getUser(final Map<String, Object> environment)
	{
		return (User) environment.get("user");
	}

	/**
	 * @return the elements of the tag, as a list that removing tags does not change
	 */
	protected List<Element> getTags(final Document document, final String tag)
	{
		// getElementsByTagName returns a live list matched on the qualified name. Copying it
		// matters: with two tags in a live list, removing the first shifts the second to index 0,
		// and a loop moving on to index 1 would miss it.
		final NodeList list = document.getElementsByTagName(tag);
		final List<Element> tags = new ArrayList<Element>(list.getLength());
		for ( int i = 0; i < list.getLength(); i++ )
		{
			tags.add((Element) list.item(i));
		}
		return tags;
	}

	/**
	 * @param pattern a SimpleDateFormat pattern, void for the default one
	 * @param locale a locale such as "en_US", void for the default one
	 * @return the formatter
	 */
	protected DateFormat getTimeFormatter(final String pattern, final String locale)
	{
		// Splits at the first underscore: "en_US" gives language en and country US, and "fr" gives
		// fr with no country.
		final Locale l = Utils.isVoid(locale) ? Locale.getDefault() : new Locale(locale.split("_")[0],
				locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "");
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(Utils.isVoid(pattern) ? DEFAULT_PATTERN : pattern, l);
	}

	/**
	 * Sets the uri attribute of the element.
	 */
	protected void addURI(final Element element, final String uri)
	{
		element.setAttribute("uri", uri);
	}

	/**
	 * @return the log of the command
	 */
	protected Log getLog()
	{
		return LogFactory.getLog(getClass());
	}
}
