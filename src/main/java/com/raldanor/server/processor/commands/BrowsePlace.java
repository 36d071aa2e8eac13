/*
 * Replaces each fm:browse tag with a listing of a directory inside a spooler's working directory,
 * or with an ef:error. For each tag, execute looks up the spooler in the repository and accepts
 * only the spooler place. Then, holding the spooler's monitor, it checks read rights and calls
 * list. list resolves the path under the working directory and rejects any path that leads outside
 * it.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.utils.OutputUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TBE for fm:browse is:
 * <fm:browse spooler="..." [vroot="spooler"] [path="..."]/>
 * that is replaced by the fm:items of the directory at path in the place vroot of the spooler
 * (the place "spooler", the default, is its working directory): an fm:item name= size=
 * timestamp-long= dir= path= for each file that is not hidden, path being relative to the place
 * and URL-encoded. An unknown spooler or place, a path outside the place or a user who may not
 * read the spooler leaves an ef:error instead.
 */
public class BrowsePlace extends AbstractCommand
{
	private static final String FM_NS = "http://www.raldanor.com/2000/RaldaNor/fm";

	private static final String FM_BROWSE = "fm:browse";
	private static final String SPOOLER_PLACE = "spooler";

	@Override
	public Document execute(final Document document, final Map<String, Object> environment)
	{
		final SpoolerRepository repository = (SpoolerRepository) environment.get("repository");
		for ( Element tag : getTags(document, FM_BROWSE) )
		{
			final String uri = tag.getAttribute("spooler");
			final String vroot = Utils.isVoid(tag.getAttribute("vroot")) ? SPOOLER_PLACE : tag.getAttribute("vroot");
			final String path = tag.getAttribute("path");
			final Spooler spooler = repository.getSpooler(uri);
			String failure = null;
			// A hidden spooler gets the same message as a missing one.
			if ( spooler == null || spooler.isHidden() )
			{
				failure = "no spooler (" + uri + ")";
			}
			else if ( !SPOOLER_PLACE.equals(vroot) )
			{
				failure = "no place (" + vroot + ") in spooler (" + uri + ")";
			}
			else
			{
				try
				{
					// The same monitor that DestroySpooler and ListSpoolers take on the Spooler
					// object they are given, so the check and the listing run as one step with
					// respect to them.
					synchronized ( spooler )
					{
						AuthorizationChecks.checkReadAuthorizationOnSpooler(getUser(environment), spooler);
						final Element items = list(document, spooler.getWorkingDirectory(), path);
						if ( items == null )
						{
							failure = "no directory (" + path + ") in place (" + vroot + ") of spooler (" + uri + ")";
						}
						else
						{
							// The listing carries the place it was made in.
							items.setAttribute("vroot", vroot);
							tag.getParentNode().insertBefore(items, tag);
						}
					}
				}
				catch (final UnauthorizedOperationException e)
				{
					failure = "not authorized to read spooler (" + uri + ")";
				}
			}
			if ( failure != null )
			{
				getLog().warn(failure);
				tag.getParentNode().insertBefore(OutputUtils.createError(document, "Browse error", failure), tag);
			}
			tag.getParentNode().removeChild(tag);
		}
		return document;
	}

	/**
	 * @return the fm:items of the directory at the relative path below the root, or null when
	 *         there is no such directory below it
	 */
	private Element list(final Document document, final File root, final String relativePath)
	{
		final Path base = root.getAbsoluteFile().toPath().normalize();
		final Path directory;
		try
		{
			// Leading slashes are stripped because resolving an absolute path would replace base:
			// "/sub" becomes sub, so base /w gives /w/sub.
			directory = base.resolve(Utils.isVoid(relativePath) ? "" : relativePath.replaceFirst("^/+", "")).normalize();
		}
		catch (final InvalidPathException e)
		{
			return null;
		}
		final File[] files = directory.toFile().listFiles();
		// normalize has removed dot-dot segments, so "sub/../../etc" under base /w becomes /etc,
		// which fails startsWith. listFiles returns null when the path is no directory or cannot
		// be read.
		if ( !directory.startsWith(base) || files == null )
		{
			return null;
		}
		// Sorted by pathname so that the items come in a stable order.
		Arrays.sort(files);
		final Element items = document.createElementNS(FM_NS, "fm:items");
		for ( File file : files )
		{
			if ( IOUtils.isHidden(file) )
			{
				continue;
			}
			final Element item = document.createElementNS(FM_NS, "fm:item");
			item.setAttribute("name", file.getName());
			item.setAttribute("size", Long.toString(file.length()));
			item.setAttribute("timestamp-long", Long.toString(file.lastModified()));
			item.setAttribute("dir", String.valueOf(file.isDirectory()));
			// Made relative to the place root, not to the listed directory, then form-encoded:
			// base /w and file /w/sub/a b give sub/a b, sent as sub%2Fa+b.
			item.setAttribute("path", URLEncoder.encode(base.relativize(file.toPath()).toString(), Charset.defaultCharset()));
			items.appendChild(item);
		}
		return items;
	}
}
