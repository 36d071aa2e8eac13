/*
 * Expands ef:list-spoolers tags into summaries of spoolers. select keeps the spoolers the user may
 * read that are not hidden and can live, narrows them by the tag's filter and caps their number.
 * SpoolerData then turns each result into a node, using the tag's pattern and locale attributes.
 * Any failure for a tag, including a bad filter or max-results, replaces that tag with an
 * ef:error.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerMatcher;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.processor.commands.listspoolers.SpoolerData;
import com.raldanor.server.utils.OutputUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TBE for ef:list-spoolers is:
 * <ef:list-spoolers [filter="..."] [max-results="..."]/>
 * that is replaced by the ef:spooler summaries of the visible spoolers the user owns or is a guest
 * of, selected by the filter (a SpoolerMatcher query), at most max-results of them (-1: all).
 */
public class ListSpoolers extends AbstractCommand
{
	private static final String EF_LIST_SPOOLERS = "ef:list-spoolers";

	@Override
	public Document execute(final Document document, final Map<String, Object> environment)
	{
		final User user = getUser(environment);
		final SpoolerRepository repository = (SpoolerRepository) environment.get("repository");
		for ( Element tag : getTags(document, EF_LIST_SPOOLERS) )
		{
			try
			{
				// The repository is scanned again for each tag, so two tags with different filters
				// select independently.
				for ( Spooler spooler : select(repository.getSpoolers(), user, tag) )
				{
					tag.getParentNode().insertBefore(new SpoolerData(spooler, false, tag.getAttribute("pattern"),
							tag.getAttribute("locale")).toNode(document), tag);
				}
			}
			catch (final Exception e)
			{
				getLog().warn("unable to list spoolers with filter (" + tag.getAttribute("filter") + ")", e);
				tag.getParentNode().insertBefore(OutputUtils.createError(document, "List spoolers error",
						String.valueOf(e.getMessage())), tag);
			}
			tag.getParentNode().removeChild(tag);
		}
		return document;
	}

	private List<Spooler> select(final Collection<Spooler> spoolers, final User user, final Element tag) throws Exception
	{
		final List<Spooler> readable = new ArrayList<Spooler>();
		for ( Spooler spooler : spoolers )
		{
			try
			{
				synchronized ( spooler )
				{
					// Throws for a spooler the user may not read; such a spooler is skipped
					// without a message.
					AuthorizationChecks.checkReadAuthorizationOnSpooler(user, spooler);
					if ( !spooler.isHidden() && spooler.canLive() )
					{
						readable.add(spooler);
					}
				}
			}
			catch (final UnauthorizedOperationException e)
			{
				// not the user's spooler
			}
		}
		final String filter = tag.getAttribute("filter");
		final List<Spooler> selected = Utils.isVoid(filter) ? readable : new SpoolerMatcher(filter).select(readable);
		final String max = tag.getAttribute("max-results");
		// A value that is not a number throws NumberFormatException, which execute turns into an
		// ef:error.
		final int maxResults = Utils.isVoid(max) ? -1 : Integer.parseInt(max.trim());
		// Any negative value means all. With five selected and max-results 2, a sublist of the
		// first two is returned; 0 gives an empty list.
		return maxResults < 0 || selected.size() <= maxResults ? selected : selected.subList(0, maxResults);
	}

	@Override
	public boolean requireClientSession()
	{
		// Returns false so that the processor runs this command in scheduled runs too.
		return false;
	}
}
