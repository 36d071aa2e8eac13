/*
 * Locates and interprets the parts of a service run's output DOM, and builds the ef: elements that
 * go into it. The readers expect the ef:output or ef:error that getResultChildNode narrows a
 * result down to. decodeExitCode supplies the number that defineResponseStatusCode maps to an HTTP
 * status. getAction asks ServerUtils for the action the output names. createFlow and createError
 * build namespaced elements in a given document; appending them is left to the caller. No state is
 * held.
 */
package com.raldanor.server.utils;

import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and builds the output of a service run: an <code>ef:output exit-code= action=</code>
 * holding the action's <code>ef:result</code> and the <code>ef:flow</code> of its spooler, or an
 * <code>ef:error</code> with <code>ef:title</code> and <code>ef:message</code>.
 */
public final class OutputUtils
{
	/** The namespace of the ef: elements. */
	public static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

	/** The attribute of ef:output holding the exit code. */
	public static final String EXIT_CODE = "exit-code";

	private OutputUtils()
	{
	}

	/**
	 * @param node a result of RaldaNor.process
	 * @return the node itself when it is the ef:output or ef:error, else the first of them below
	 *         it, else the node
	 */
	public static Node getResultChildNode(final Node node)
	{
		// A null node is returned as null, and a node that already is the result is returned
		// without searching below it.
		if ( node == null || isResult(node) )
		{
			return node;
		}
		if ( node instanceof Element || node instanceof Document )
		{
			// The whole subtree is searched for ef:output before ef:error. So when both occur, the
			// ef:output wins even if the error comes earlier in document order.
			for ( String name : new String[] { "ef:output", "ef:error" } )
			{
				// getElementsByTagName matches the qualified name literally, so an element using
				// another prefix for the same namespace is not found.
				final NodeList list = node instanceof Document ? ((Document) node).getElementsByTagName(name)
						: ((Element) node).getElementsByTagName(name);
				if ( list.getLength() > 0 )
				{
					return list.item(0);
				}
			}
		}
		// Text and other non-element nodes, and elements with no result anywhere below, come back
		// unchanged.
		return node;
	}

	private static boolean isResult(final Node node)
	{
		// The test compares node names, so the prefix must be exactly "ef".
		return "ef:output".equals(node.getNodeName()) || "ef:error".equals(node.getNodeName());
	}

	/**
	 * @param output an ef:output
	 * @return its ef:result, whose children are the action's result, else the output itself
	 */
	public static Node getOutputContentNode(final Node output)
	{
		if ( output instanceof Element )
		{
			// Only direct children are examined; an ef:result nested deeper is not found, and the
			// output itself is returned instead.
			for ( Node child = output.getFirstChild(); child != null; child = child.getNextSibling() )
			{
				if ( "ef:result".equals(child.getNodeName()) )
				{
					return child;
				}
			}
		}
		return output;
	}

	/**
	 * @param output an ef:output
	 * @return its exit code: 0 success, -1 not logged in, 1 server error (also for an output with
	 *         no readable code)
	 */
	public static int decodeExitCode(final Node output)
	{
		// Anything that is not an ef:output element, including an ef:error or null, yields 1.
		if ( output instanceof Element && "ef:output".equals(output.getNodeName()) )
		{
			try
			{
				final String code = ((Element) output).getAttribute(EXIT_CODE);
				// Surrounding whitespace is trimmed before parsing, so " -1 " gives -1, while text
				// such as "abc" ends in the catch and gives 1.
				return Utils.isVoid(code) ? 0 : Integer.parseInt(code.trim());
			}
			catch (final NumberFormatException nfe)
			{
				return 1;
			}
		}
		return 1;
	}

	/**
	 * @param request the request of the run
	 * @param uri the service URI
	 * @param target the ef:output of the run
	 * @return the action that ran, or null
	 */
	public static ActionInfo getAction(final HttpServletRequest request, final String uri, final Node target)
	{
		// The request's _actionid parameter is used instead when the target is not an element
		// (null or a document) or when its action attribute is void.
		final String action = target instanceof Element ? ((Element) target).getAttribute("action") : null;
		// The lookup goes through ServerUtils.getActionInfo, which returns null until a
		// ServiceDefinitionStore has been set.
		return ServerUtils.getActionInfo(uri, Utils.isVoid(action) ? request.getParameter("_actionid") : action);
	}

	/**
	 * @param mode the output mode of the run
	 * @param target the ef:output or ef:error of the run
	 * @return the HTTP status of a REST response: 200 for exit code 0, 401 when not logged in,
	 *         else 500; always 200 outside REST
	 */
	public static int defineResponseStatusCode(final ActionInfo.OutputMode mode, final Node target)
	{
		// Only REST responses map the exit code to a status; every other mode answers 200 and
		// carries failures inside the XML body.
		if ( mode != ActionInfo.OutputMode.REST )
		{
			return 200;
		}
		// Traced: exit code 0 gives 200, -1 gives 401, and 1 or any other value such as 2 gives
		// 500. An ef:error target decodes as 1 and so gives 500.
		switch ( decodeExitCode(target) )
		{
			case 0:
				return 200;
			case -1:
				return 401;
			default:
				return 500;
		}
	}

	/**
	 * @return an ef:flow describing the spooler: id (its URI), name, creation-time and
	 *         expiration-time (epoch milliseconds)
	 */
	public static Element createFlow(final Document document, final Spooler spooler)
	{
		// The element is created with EF_NS and a prefixed qualified name so it carries the
		// namespace; the caller still has to append it.
		final Element flow = document.createElementNS(EF_NS, "ef:flow");
		flow.setAttribute("id", spooler.getURI());
		flow.setAttribute("name", spooler.getName());
		// Both times are written as decimal strings, which WSUtils.toFlowFromFlowTag reads back
		// with Long.parseLong.
		flow.setAttribute("creation-time", String.valueOf(spooler.creationTime()));
		flow.setAttribute("expiration-time", String.valueOf(spooler.lifeTime()));
		return flow;
	}

	/**
	 * @return an ef:error with its ef:title and ef:message
	 */
	public static Element createError(final Document document, final String title, final String message)
	{
		final Element error = document.createElementNS(EF_NS, "ef:error");
		final Element titleElement = document.createElementNS(EF_NS, "ef:title");
		// Title and message are set as text content, so any markup in them is escaped when written
		// rather than parsed as elements.
		titleElement.setTextContent(title);
		final Element messageElement = document.createElementNS(EF_NS, "ef:message");
		messageElement.setTextContent(message);
		// The title is appended before the message, which fixes their order inside ef:error.
		error.appendChild(titleElement);
		error.appendChild(messageElement);
		return error;
	}
}
