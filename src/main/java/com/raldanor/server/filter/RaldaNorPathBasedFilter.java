/*
 * Base for filters that skip requests by path. init builds a list of excluded path fragments,
 * taken from a subclass override of createExcludePaths() or, when that is empty, from the
 * servlet-mapping url-patterns in WEB-INF/web.xml, and then appends /client. Subclasses get the
 * request path from findPath and test it with isFilterable. init must run before isFilterable
 * because the list is created there; destroy empties it.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class RaldaNorPathBasedFilter extends AbstractRaldaNorFilter
{

	/**
	 * Fragments that isFilterable looks for inside a path.
	 */
	private List<String> excludePaths;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		super.init(filterConfig);
		excludePaths = createExcludePaths(filterConfig.getServletContext(), parser());
		// A subclass override that returns a non-empty list must return one that accepts add, or
		// this line throws UnsupportedOperationException.
		excludePaths.add("/client"); // added here, subclasses should not add it
		getLog().debug("filter path exclusions (" + excludePaths + ")");
	}

	DocParser parser()
	{
		return Utils.locate(DocParser.class);
	}

	@Override
	public void destroy()
	{
		excludePaths.clear();
		super.destroy();
	}

	/**
	 * @throws ServletException when issues with parsing the descriptor are encountered
	 */
	private List<String> createExcludePaths(ServletContext context, DocParser parser)
		 throws ServletException
	{
		// getRealPath can return null when the container cannot map the path to a file on disk;
		// that only matters when no subclass paths exist.
		String webXML = context.getRealPath("/WEB-INF/web.xml");
		//
		// any subclass provide it's own?
		//
		List<String> paths = createExcludePaths();
		//
		// nope, let's go parse the web descriptor
		//
		if(paths.isEmpty())
		{
			if( (webXML == null) || (webXML.trim().length() == 0) )
				throw new ServletException("Unable to load RaldaNor web descriptor");
			paths = extractExcludePaths(parser, webXML);
		}
		return paths;
	}

	/**
	 * Subclasses can override if they want to provide their own list of paths to exclude, rather
	 * than parse from the web descriptor file.
	 *
	 * @return empty list so we don't need to check for null in the caller
	 */
	protected List<String> createExcludePaths()
	{
		return Collections.emptyList();
	}

	/**
	 * Collects one entry per distinct url-pattern directory, leaving out "/" and patterns that do
	 * not start with '/'.
	 */
	private List<String> extractExcludePaths(DocParser parser, String webXML)
		throws ServletException
	{
		List<String> paths = new ArrayList<String>();
		File file = new File(webXML);
		try (FileInputStream stream = new FileInputStream(file))
		{
			Document document = parser.parse(new InputSource(stream));

			NodeList mappings = document.getElementsByTagName("servlet-mapping");

			int iLength = mappings.getLength();
			for(int i=0; i<iLength; i++)
			{
				Node node = mappings.item(i);
				// Reads only direct children named url-pattern, and takes the first child node of
				// each as its text.
				NodeList children = node.getChildNodes();
				int jLength = children.getLength();
				for(int j=0; j<jLength; j++)
				{
					Node n = children.item(j);
					if(n.getNodeName().equals("url-pattern"))
					{
						String path = extractPath(n.getFirstChild());
						if(canAdd(path, paths))
							paths.add(path);
					}
				}
			}
			//
			// done parsing
			//
			return paths;
		}
		catch(FileNotFoundException fnfe)
		{
			getLog().fatalError("while parsing web descriptor", fnfe);
			throw new ServletException("RaldaNor web descriptor(" + file + ") could not be found", fnfe);
		}
		catch(SAXException sax)
		{
			getLog().fatalError("while parsing web descriptor", sax);
			throw new ServletException("RaldaNor web descriptor(" + file + ") is not well-formed", sax);
		}
		catch(IOException ioe)
		{
			getLog().fatalError("while parsing web descriptor", ioe);
			throw new ServletException("I/O error loading RaldaNor web descriptor(" + file + ")", ioe);
		}
	}

	private boolean canAdd(String path, List<String> excludePaths)
	{
		return  (path != null) && 
			   !(path.equals("/")) &&
			   !(excludePaths.contains(path));
	}

	private String extractPath(Node node)
	{
		String path = null;
		if(node != null)
		{
			path = node.getNodeValue();
			if(path != null)
			{
				if(path.charAt(0) == '/')
				{
					int index = path.lastIndexOf("/");
					if(index > 0)
						path = path.substring(0,index);
				}
				else
					path = null;
			}
		}

		return path;
	}

	/**
	 * A path is excluded when any entry occurs anywhere in it, not just at the start. With the
	 * entry /client, both /client/a and /x/client/b are excluded. A void path is never filterable.
	 */
	protected boolean isFilterable(String thePath)
	{
		boolean isFilterable = true;

		if(Utils.isVoid(thePath))
			isFilterable = false;
		else
		{
			Iterator<String> iterator = excludePaths.iterator();
			while(iterator.hasNext() && isFilterable)
			{
				String path = iterator.next();
				isFilterable = (thePath.indexOf(path) < 0);
				if(!isFilterable)
				{
					getLog().debug("path (" + thePath + ") failed on exclusion filter (" + path + ")");
				}
			}
   			if(!isFilterable && getLog().isDebugEnabled())
   			{
   				getLog().debug("excluded path (" + thePath + ")");
   			}
		}

		return isFilterable;
	}

	/**
	 * The servletPath will be the path of the context; 
	 * there may be a pathInfo on edge cases and is returned by getPathInfo()
 	 *
	 */
	protected String findPath(HttpServletRequest request)
	{
		String path = request.getServletPath();

		if(Utils.isVoid(path))
			path = request.getPathInfo();

		return path;
	}
}
