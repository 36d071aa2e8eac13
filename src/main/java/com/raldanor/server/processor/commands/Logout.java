/*
 * Ends the HTTP session of the request behind the current service run when the output contains an
 * ef:logout tag. All such tags are removed first, and then the session is invalidated once.
 * Because the command keeps the inherited requireClientSession, the processor skips it in
 * scheduled runs.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TBE for ef:logout is:
 * <ef:logout/>
 * that is removed once the session of the request running the service has been invalidated (the
 * web service's logout: its session listener then forgets the session).
 */
public class Logout extends AbstractCommand
{
	private static final String EF_LOGOUT = "ef:logout";

	@Override
	public Document execute(final Document document, final Map<String, Object> environment)
	{
		final List<Element> tags = getTags(document, EF_LOGOUT);
		// No tag means no logout; the session is touched only when the output asks for it.
		if ( tags.isEmpty() )
		{
			return document;
		}
		for ( Element tag : tags )
		{
			tag.getParentNode().removeChild(tag);
		}
		final HttpServletRequest request = ContextUtils.getContext().getRequest();
		// Passing false means no session is created only to be ended.
		final HttpSession session = request == null ? null : request.getSession(false);
		if ( session == null )
		{
			getLog().warn("no session to end");
			return document;
		}
		try
		{
			getLog().info("ending session (" + session.getId() + ")");
			session.invalidate();
		}
		catch (final IllegalStateException e)
		{
			// invalidate throws IllegalStateException for a session that is already invalidated.
			getLog().debug("session already ended");
		}
		return document;
	}
}
