/*
 * Reads one action element of a service definition into immutable values: its id, result media
 * type, output mode, and either the script text or the scriptlet class and method. Everything is
 * read once in the constructor; the element itself is not kept, so an instance can be serialised
 * without the DOM.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An action of a service: <code>ef:action id= result= output-mode=</code> holding the
 * <code>ef:script</code> it runs, or the <code>ef:scriptlet class= method=</code> it calls.
 */
public class ActionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How the output of an action reaches the client: as the service's XML output, or, for REST,
	 * transformed by its stylesheets into the response body.
	 */
	public enum OutputMode
	{
		XML, REST
	}

	private final String id;
	private final String outputType;
	private final OutputMode outputMode;
	private final String script;
	private final String scriptletClass;
	private final String scriptletMethod;

	/**
	 * @param action the <code>ef:action</code> element
	 */
	public ActionInfo(final Element action)
	{
		id = action.getAttribute("id");
		// DOM getAttribute gives an empty string for an absent attribute, so the result attribute
		// wins when it has text. Otherwise the first ef:result descendant's type is used.
		String type = action.getAttribute("result");
		final NodeList results = action.getElementsByTagName("ef:result");
		if ( Utils.isVoid(type) && results.getLength() > 0 )
		{
			type = ((Element) results.item(0)).getAttribute("type");
		}
		// For example, result="" and an ef:result with type="application/json" give
		// application/json; with neither present, the type is text/xml.
		outputType = Utils.isVoid(type) ? "text/xml" : type;
		// Compared case-insensitively, so "REST" and "Rest" also select REST; any other value, or
		// none, gives XML.
		outputMode = "rest".equalsIgnoreCase(action.getAttribute("output-mode")) ? OutputMode.REST : OutputMode.XML;
		final NodeList scripts = action.getElementsByTagName("ef:script");
		// Only the first ef:script descendant counts, and its whole text content is taken as is,
		// without trimming.
		script = scripts.getLength() > 0 ? scripts.item(0).getTextContent() : null;
		final NodeList scriptlets = action.getElementsByTagName("ef:scriptlet");
		final Element scriptlet = scriptlets.getLength() > 0 ? (Element) scriptlets.item(0) : null;
		// Without a scriptlet, both class and method stay null. With one but no class attribute,
		// the class is an empty string.
		scriptletClass = scriptlet == null ? null : scriptlet.getAttribute("class").trim();
		final String method = scriptlet == null ? null : scriptlet.getAttribute("method").trim();
		// A blank method after trimming falls back to run, so method="  " gives run.
		scriptletMethod = scriptlet == null ? null : Utils.isVoid(method) ? "run" : method;
	}

	/**
	 * @return the action id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @return the media type of the action's result, text/xml by default
	 */
	public String outputType()
	{
		return outputType;
	}

	/**
	 * @return the output mode the SDF gives the action
	 */
	public OutputMode outputMode()
	{
		return outputMode;
	}

	/**
	 * @return the shell script the action runs, or null
	 */
	public String getScript()
	{
		return script;
	}

	/**
	 * @return the class of the scriptlet the action calls, or null when it runs a script
	 */
	public String getScriptletClass()
	{
		return scriptletClass;
	}

	/**
	 * @return the method of the scriptlet the action calls (<code>run</code> by default), or null
	 *         when it runs a script
	 */
	public String getScriptletMethod()
	{
		return scriptletMethod;
	}

	/**
	 * @return true when the result is XML to be read into the output
	 */
	public boolean isXmlResult()
	{
		// Matches by suffix: text/xml and application/atom+xml are XML, while text/html or
		// application/json are not.
		return outputType.endsWith("/xml") || outputType.endsWith("+xml");
	}
}
