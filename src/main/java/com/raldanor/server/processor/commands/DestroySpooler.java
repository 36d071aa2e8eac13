/*
 * Handles ef:destroy-spooler tags. Once the user's write rights are confirmed, each named spooler
 * is dropped from the repository and its working directory deleted, all while holding the
 * spooler's monitor. Any failure becomes an ef:error in the tag's place.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.utils.OutputUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TBE for ef:destroy-spooler is:
 * <ef:destroy-spooler uri="..."/>
 * The owner's spooler is removed from the repository with its files, and the tag with it; an
 * unknown spooler or a user who may not write it leaves an ef:error instead.
 */
public class DestroySpooler extends AbstractCommand
{
	private static final String EF_DESTROY_SPOOLER = "ef:destroy-spooler";

	@Override
	public Document execute(final Document document, final Map<String, Object> environment)
	{
		final SpoolerRepository repository = (SpoolerRepository) environment.get("repository");
		for ( Element tag : getTags(document, EF_DESTROY_SPOOLER) )
		{
			final String uri = tag.getAttribute("uri");
			final Spooler spooler = repository.getSpooler(uri);
			String failure = null;
			if ( spooler == null )
			{
				failure = "no spooler (" + uri + ")";
			}
			else
			{
				try
				{
					synchronized ( spooler )
					{
						// Checked before any change, so a refused user leaves both the repository
						// and the files untouched.
						AuthorizationChecks.checkWriteAuthorizationOnSpooler(getUser(environment), spooler);
						// Removed from the repository before its files are deleted; if the
						// deletion then fails, the spooler is no longer listed and the ef:error
						// carries the IO message.
						repository.remove(spooler);
						FileUtils.deleteDirectory(spooler.getWorkingDirectory());
					}
				}
				catch (final UnauthorizedOperationException e)
				{
					failure = "not authorized to destroy spooler (" + uri + ")";
				}
				catch (final IOException e)
				{
					failure = "unable to remove the files of spooler (" + uri + "): " + e.getMessage();
				}
			}
			if ( failure != null )
			{
				getLog().warn(failure);
				tag.getParentNode().insertBefore(OutputUtils.createError(document, "Destroy spooler error", failure), tag);
			}
			// The tag is removed in every case, after any error has been placed before it.
			tag.getParentNode().removeChild(tag);
		}
		return document;
	}
}
