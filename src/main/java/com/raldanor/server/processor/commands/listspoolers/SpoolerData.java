/*
 * Turns one spooler into an ef:spooler element for a spooler listing, reading every value from the
 * spooler when toNode is called rather than when the object is made. The file count comes from
 * listing the working directory at that moment. The life-time text is formatted with a new
 * SimpleDateFormat on each call, so instances share no formatting state.
 */
package com.raldanor.server.processor.commands.listspoolers;

import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.server.utils.OutputUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The summary of a spooler: <code>ef:spooler uri= name= owner= type= creation-time=
 * expiration-time= files= [life-time=]</code>, times in epoch milliseconds, life-time formatted
 * with the pattern and locale given.
 */
public class SpoolerData
{
	private final Spooler spooler;
	private final boolean countHiddenFiles;
	private final String pattern;
	private final String locale;

	/**
	 * @param spooler the spooler
	 * @param countHiddenFiles whether hidden files count in files=
	 * @param pattern a SimpleDateFormat pattern for life-time, may be void
	 * @param locale the locale of life-time, may be void
	 */
	public SpoolerData(final Spooler spooler, final boolean countHiddenFiles, final String pattern, final String locale)
	{
		this.spooler = spooler;
		this.countHiddenFiles = countHiddenFiles;
		this.pattern = pattern;
		this.locale = locale;
	}

	/**
	 * @param document the document the summary is made in
	 * @return the ef:spooler summary
	 */
	public Node toNode(final Document document)
	{
		final Element element = document.createElementNS(OutputUtils.EF_NS, "ef:spooler");
		element.setAttribute("uri", spooler.getURI());
		element.setAttribute("name", spooler.getName());
		element.setAttribute("owner", spooler.getOwnerName());
		element.setAttribute("type", spooler.getType());
		element.setAttribute("creation-time", String.valueOf(spooler.creationTime()));
		// expiration-time carries the raw lifeTime value, which for a spooler that lives forever
		// is the FOREVER sentinel; life-time below is added only otherwise.
		element.setAttribute("expiration-time", String.valueOf(spooler.lifeTime()));
		element.setAttribute("files", String.valueOf(countFiles()));
		if ( !spooler.livesForever() )
		{
			// A void pattern falls back to yyyy/MM/dd HH:mm:ss and a void locale to the JVM
			// default. A locale string is taken as a language code, so "fr" gives French month
			// names in a pattern using MMMM.
			final SimpleDateFormat format = new SimpleDateFormat(
					pattern == null || pattern.isEmpty() ? "yyyy/MM/dd HH:mm:ss" : pattern,
					locale == null || locale.isEmpty() ? Locale.getDefault() : new Locale(locale));
			element.setAttribute("life-time", format.format(new Date(spooler.lifeTime())));
		}
		return element;
	}

	private int countFiles()
	{
		// listFiles gives null when the directory is missing or unreadable, which counts as zero;
		// only direct entries are counted, and each subdirectory counts as one.
		final File[] files = spooler.getWorkingDirectory().listFiles();
		int count = 0;
		if ( files != null )
		{
			for ( File file : files )
			{
				if ( countHiddenFiles || !IOUtils.isHidden(file) )
				{
					count++;
				}
			}
		}
		return count;
	}
}
