/*
 * Applies XSLT stylesheets to a DOM node and writes the output to a caller-supplied Result, either
 * through one stylesheet or through a chain of them (multi). A property chooses between two paths.
 * On the DOM path each stage is a Transformer whose output feeds the next stage as a DOMSource. On
 * the SAX path TransformerHandlers are linked through SAXResults, and a plain factory transformer
 * pushes the source into the first one. Stylesheets come from a params entry or from
 * xml-stylesheet processing instructions in the input, and transformers come from a shared
 * StylesheetCache. Before each stage, output properties and parameters are derived from the params
 * map, which also receives the content type, and from any servlet request and response it carries.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.timing.Traced;

import java.security.CodeSource;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.utils.SystemIDResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JAXPTransformer implements DocTransformer {

	/**
	 * Target of the processing instructions that name stylesheets; matched case-insensitively in
	 * findStyleSheeetPI.
	 */
	private static final String STYLESHEET_PI = "xml-stylesheet";

	/**
	 * Doctype identifiers written only when the method param is xhtml.
	 */
	private static final String XHTML_PUBLIC = "-//W3C//DTD XHTML 1.0 Transitional//EN";

	private static final String XHTML_SYSTEM = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";

	/**
	 * Xalan-specific output property key for indentation width; set to 2 for xhtml.
	 */
	private static final String INDENT_KEY = "{http://xml.apache.org/xalan}indent-amount";

	/**
	 * Registered on the factory in the constructor, before the stylesheet cache is built from that
	 * factory.
	 */
	private final DefaultErrorLogger errorLogger = new DefaultErrorLogger();

	/**
	 * Used only to create new documents whose fragments hold intermediate results in the DOM multi
	 * transform.
	 */
	private final DocParser parser;

	private final SAXTransformerFactory transformerFactory;

	private final StylesheetCache stylesheetCache;

	/**
	 * Only its class is used, to recognise identity transformers in doTransform.
	 */
	private final Transformer identityTransformer;

	public JAXPTransformer(DocParser parser, SourceFactory sourceFactory,
			StylesheetCacheFactory stylesheetCacheFactory)
			throws TransformerException {
		this.parser = parser;

		// The cast needs the JAXP implementation found by newInstance to support SAX transformer
		// handlers; otherwise a ClassCastException is thrown here.
		transformerFactory = (SAXTransformerFactory) SAXTransformerFactory
				.newInstance();

		transformerFactory.setErrorListener(errorLogger);

		stylesheetCache = stylesheetCacheFactory.build(transformerFactory,
				sourceFactory);

		// The transformer the cache returns for a null source is kept here.
		identityTransformer = stylesheetCache.getTransformer(null);
	}

	private Log getLog() {
		return LogFactory.getLog(JAXPTransformer.class);
	}

	@Override
	@Traced
	public void transform(Node node, Map<String, Object> params, Result result)
			throws Exception {
		if (result == null)
			throw new IllegalArgumentException(
					"Cannot apply transformation with null result.");

		// The xslt.sax property is read on every call, default false, so the path is chosen per
		// call rather than once at construction.
		if (xsltIsSax()) {
			getLog().debug("Using SAX transform");
			saxTransformImpl(node, params, result);
		} else {
			domTransformImpl(node, params, result);
		}
	}

	private boolean xsltIsSax() {
		return Utils.isTrue(Utils.getProperty("xslt.sax", "false"));
	}

	@Override
	@Traced
	public final void multiTransform(Node node, Map<String, Object> params,
			Result result) throws Exception {
		if (result == null)
			throw new IllegalArgumentException(
					"Cannot apply transformation with null result.");

		if (xsltIsSax()) {
			getLog().debug("Using SAX multi transform");
			saxMultiTransformImpl(node, params, result);
		} else {
			getLog().debug("Using DOM multi transform");
			domMultiTransformImpl(node, params, result);
		}
	}

	/**
	 * Example: with stylesheets A, B and C, A writes into a fragment of a new document, B reads
	 * that fragment and writes into another one, and C writes into the caller's result; with one
	 * stylesheet the loop does nothing.
	 */
	private void domMultiTransformImpl(Node node, Map<String, Object> params,
			Result result) throws Exception {
		DOMSource source = getXmlSource(node, params);

		List<Source> sources = getXslSource(params, source, true);

		// The list is never empty: createXslSource adds a null entry when no stylesheet is found,
		// and a transformer.xsl param yields one entry.
		assert sources != null && !sources.isEmpty();

		// chain every stylesheet but the last through an intermediate DOM
		for (int i = 0; i < sources.size() - 1; ++i) {
			Source xslSource = sources.get(i);

			getLog().debug("Using xslSource (" + xslSource.getSystemId() + ")");

			Transformer transformer = createTransformer(params, xslSource);

			// A document fragment can hold several top-level nodes, so an intermediate stage need
			// not produce a single root element.
			DOMResult domResult = new DOMResult(parser.newDocument()
					.createDocumentFragment());

			doTransform(source, transformer, domResult);

			// The new DOMSource has no system id, so later stages resolve relative URIs without
			// the original base path.
			source = new DOMSource(domResult.getNode());
		}

		Transformer transformer = createTransformer(params, sources.get(sources
				.size() - 1));

		doTransform(source, transformer, result);
	}

	/**
	 * Gets the stylesheet's transformer from the cache, then applies the output properties and
	 * XSLT parameters derived from params.
	 */
	private Transformer createTransformer(Map<String, Object> params,
			Source xslSource) throws TransformerException {
		// try to reuse compiled stylesheet if available
		Transformer transformer = stylesheetCache.getTransformer(xslSource);

		setTransformerParameters(params, transformer);
		
		return transformer;
	}

	/**
	 * Identity is decided by runtime class equality with the transformer kept from the
	 * constructor.
	 */
	private boolean isIdentityTrasformer(Transformer transformer) throws TransformerException {
		return transformer.getClass() == identityTransformer.getClass();
	}

	/**
	 * Example: for stylesheets A and B, events flow from the source through a plain identity
	 * transformer into A's handler, from A into B, and from B into the caller's result.
	 */
	private void saxMultiTransformImpl(Node node, Map<String, Object> params,
			Result result) throws Exception {
		DOMSource source = getXmlSource(node, params);

		List<Source> sources = getXslSource(params, source, true);

		assert sources != null && !sources.isEmpty();

		Deque<TransformerHandler> handlers = new LinkedList<TransformerHandler>();

		for (Source xslSource : sources) {
			TransformerHandler handler = createTrasformerHandler(xslSource,
					params);

			// The first handler has no predecessor; each later one is attached as the output of
			// the one added before it.
			if (!handlers.isEmpty())
				handlers.getLast().setResult(new SAXResult(handler));

			handlers.add(handler);
		}

		handlers.getLast().setResult(result);

		// A new factory transformer with no stylesheet only turns the DOM into SAX events;
		// stylesheet parameters were already set on the handlers.
		final Transformer transformer = transformerFactory.newTransformer();
		
		doTransform(source, transformer, new SAXResult(handlers.getFirst()));
	}

	/**
	 * Same as createTransformer, but parameters go to the handler's own transformer.
	 */
	private TransformerHandler createTrasformerHandler(Source xslSource,
			Map<String, Object> params) throws TransformerException {
		TransformerHandler handler = stylesheetCache
				.getTransformerHandler(xslSource);

		setTransformerParameters(params, handler.getTransformer());
		return handler;
	}

	/**
	 * setMediaOutputProperties also writes content-type into params, so every call modifies the
	 * caller's map.
	 */
	private void setTransformerParameters(Map<String, Object> params,
			Transformer transformer) {
		// order is important, extra output properties override the media ones
		setMediaOutputProperties(params, transformer);
		setExtraOutputProperties(params, transformer);

		addExtraParameters(params, transformer);
	}

	private void domTransformImpl(Node node, Map<String, Object> params,
			Result result) throws Exception {
		// build the DOM source from the DOM node and the base path
		DOMSource source = getXmlSource(node, params);
		// Only the first entry is used; without a transformer.xsl param it comes from the
		// factory's associated-stylesheet lookup.
		Source xslSource = getXslSource(params, source, false).get(0);

		Transformer transformer = createTransformer(params, xslSource);

		getLog().debug(
				"Transformer class (" + transformer.getClass()
						+ ") - codebase ("
						+ getCodebase(transformer.getClass())
						+ ") - output properties ("
						+ transformer.getOutputProperties() + ")");

		doTransform(source, transformer, result);
	}

	private void saxTransformImpl(Node node, Map<String, Object> params,
			Result result) throws Exception {
		// build the DOM source from the DOM node and the base path
		DOMSource source = getXmlSource(node, params);
		Source xslSource = getXslSource(params, source, false).get(0);

		TransformerHandler handler = createTrasformerHandler(xslSource, params);
		// The result must be set on the handler before any SAX event reaches it, hence before
		// doTransform.
		handler.setResult(result);

		getLog().debug(
				"Transformer class (" + handler.getClass() + ") - codebase ("
						+ getCodebase(handler.getClass())
						+ ") - output properties ("
						+ handler.getTransformer().getOutputProperties() + ")");

		final Transformer transformer = transformerFactory.newTransformer();
		
		doTransform(source, transformer, new SAXResult(handler));
	}

	@Traced
	private void doTransform(DOMSource source, Transformer transformer,
			Result result) throws TransformerException {
		
		// Identity transform into a DOM result skips the transformer: the source node is
		// deep-imported into the result node's document (the node itself when it is a document).
		// So output properties and parameters have no effect on this path.
		if(result instanceof DOMResult && isIdentityTrasformer(transformer)) {
			DOMResult domResult = (DOMResult)result;
			Node target = domResult.getNode();
			// When the target is itself a Document, getOwnerDocument returns null, so the document
			// is taken directly.
			Document document = target instanceof Document ? (Document) target : target.getOwnerDocument();
			// The deep import copies the subtree, so the source tree is left unchanged.
			target.appendChild(document.importNode(source.getNode(), true));
		} else 
			transformer.transform(source, result);
	}

	/**
	 * Returns the location the class was loaded from, or Unknown when it has no code source, as
	 * for classes from the bootstrap class loader.
	 */
	private String getCodebase(Class<?> c) {
		CodeSource codeSource = c.getProtectionDomain().getCodeSource();
		return codeSource != null ? codeSource.getLocation().toExternalForm()
				: "Unknown";
	}

	/**
	 * Both params entries are optional: no request gives no request parameters, and no xsl
	 * parameters add nothing.
	 */
	private void addExtraParameters(Map<String, Object> params,
			Transformer transformer) {

		HttpServletRequest request = (HttpServletRequest) params
				.get("transformer.request");

		Properties xslParams = (Properties) params
				.get("transformer.xsl.parameters");
		// add request, custom and system parameters to the transformer
		addParameters(transformer, request, xslParams);
	}

	/**
	 * Copies each key of the optional transformer.out.props verbatim as an output property,
	 * without checking it.
	 */
	private void setExtraOutputProperties(Map<String, Object> params,
			Transformer transformer) {
		// manage output properties
		Properties outProps = (Properties) params.get("transformer.out.props");

		if (outProps != null)
			for (String key : outProps.stringPropertyNames())
				transformer.setOutputProperty(key, outProps.getProperty(key));
	}

	/**
	 * Fills gaps only on a Xalan TransformerImpl, where a key is skipped if the stylesheet or
	 * earlier code already set it (getOutputPropertyNoDefault ignores defaults); on any other
	 * transformer every preferred key is set. Example: preferred encoding UTF-8 with xsl:output
	 * encoding ISO-8859-1 keeps ISO-8859-1 on Xalan.
	 */
	private void setPreferredProperties(Transformer transformer,
			Map<String, Object> params) {
		Properties preferredProps = (Properties) params.get("transformer.preferred.out.props");

		if (preferredProps == null)
			// o.k. empty properties
			preferredProps = new Properties();

		TransformerImpl impl = null;

		// insert preferred out properties only if not already defined by
		// transformer
		if (transformer instanceof TransformerImpl)
			impl = (TransformerImpl) transformer;

		for (String key : preferredProps.stringPropertyNames()) {
			if (impl == null || impl.getOutputPropertyNoDefault(key) == null)
				transformer.setOutputProperty(key,
						preferredProps.getProperty(key));
		}

		// On Xalan only, html becomes the method when nothing set one explicitly.
		if (impl != null && impl.getOutputPropertyNoDefault("method") == null)
			transformer.setOutputProperty("method", "html");
	}

	/**
	 * Runs first in setTransformerParameters: it sets method-derived properties and fills in
	 * preferred ones, then publishes the resulting media type and encoding to params, the request
	 * and the response.
	 */
	private void setMediaOutputProperties(Map<String, Object> params,
			Transformer transformer) {
		// handle the case of a specific transform method
		String method = (String) params.get("method");

		// Example: method xhtml sets method and media type, then omits the XML declaration,
		// indents by 2 and adds the XHTML Transitional doctype; any other non-empty method sets
		// only method and media type.
		if (!Utils.isVoid(method)) {
			transformer.setOutputProperty(OutputKeys.METHOD, method);
			transformer.setOutputProperty(OutputKeys.MEDIA_TYPE,
					XMLUtils.findMediaType(method));

			if (method.equalsIgnoreCase("xhtml")) {
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
						"yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(INDENT_KEY, "2");
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
						XHTML_PUBLIC);
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
						XHTML_SYSTEM);
			}
		}

		// Runs after the explicit method is set, so on Xalan preferred properties cannot replace
		// it; content-type in params then gets the final media type, which may be null.
		setPreferredProperties(transformer, params);

		// now expose media type to caller
		params.put("content-type",
				transformer.getOutputProperty(OutputKeys.MEDIA_TYPE));

		getLog().debug(
				"XSL method (" + method + ") - media-type ("
						+ transformer.getOutputProperty(OutputKeys.MEDIA_TYPE)
						+ ")");

		// The request attribute EF_CHARSET is set only when an encoding is defined and a request
		// was passed.
		if (transformer.getOutputProperty(OutputKeys.ENCODING) != null) {
			HttpServletRequest request = (HttpServletRequest) params
					.get("transformer.request");

			if (request != null) {
				// expose the encoding defined in the XSL stylesheet
				request.setAttribute("EF_CHARSET",
						transformer.getOutputProperty(OutputKeys.ENCODING));
			}
		}

		// set the mime type from the XSL stylesheet
		HttpServletResponse response = (HttpServletResponse) params
				.get("transformer.response");

		// These values are read before setExtraOutputProperties runs, so entries in
		// transformer.out.props do not reach the response.
		if (response != null) {
			response.setContentType(transformer
					.getOutputProperty(OutputKeys.MEDIA_TYPE));

			response.setCharacterEncoding(transformer
					.getOutputProperty(OutputKeys.ENCODING));
		}
	}

	/**
	 * A Source under transformer.xsl takes precedence and yields a one-element list in both modes,
	 * so a multi transform then runs a single stage.
	 */
	private List<Source> getXslSource(Map<String, Object> params,
			DOMSource source, boolean isMulti) throws Exception {

		List<Source> xslSource = null;

		// check if a XSL source has been provided; in this case, avoid to take
		// it from the file
		Source xslSourceParam = (Source) params.get("transformer.xsl");

		if (xslSourceParam != null) {
			getLog().debug(
					"Using XSL Source defined in param \"transformer.xsl\"");

			xslSource = new ArrayList<Source>();
			xslSource.add(xslSourceParam);
		} else {
			getLog().debug(
					"Using XSL sources referred from file ("
							+ source.getSystemId() + ")");

			xslSource = createXslSource(source, isMulti);
		}

		return xslSource;
	}

	/**
	 * A DOMSource under transformer.doc.in replaces node entirely; otherwise node is wrapped with
	 * the request's base path as system id, against which relative stylesheet hrefs are later
	 * resolved.
	 */
	private DOMSource getXmlSource(Node node, Map<String, Object> params)
			throws TransformerException {
		HttpServletRequest request = (HttpServletRequest) params
				.get("transformer.request");

		DOMSource xmlSource = (DOMSource) params.get("transformer.doc.in");

		if (xmlSource == null) {
			// With neither a document nor a request there is no base path, so the call fails.
			if (request == null)
				throw new TransformerException(
						"Input Request is necessary if Document is missing");

			// build the base path from where we will search for the XSL

			String docBase = ServerUtils.getBasepath(request);

			if (getLog().isDebugEnabled())
				getLog().debug("docBase (" + docBase + ")");

			xmlSource = new DOMSource(node, docBase);
		}

		return xmlSource;
	}

	private List<Source> createXslSource(DOMSource source, boolean isMulti)
			throws Exception {

		List<Source> xslSource = null;

		if (isMulti) {
			if (getLog().isDebugEnabled())
				getLog().debug("finding style sheet by myself");

			xslSource = getAssociatedStylesheet(source);

			if (xslSource.isEmpty()) {
				// Adds one null entry so the list is never empty; that null reaches the cache the
				// same way the constructor's request for the identity transformer does.
				xslSource.add(null);
				getLog().debug(
						"document (" + source.getSystemId()
								+ ") does not have a style sheet, giving up");
			}
		} else {

			if (getLog().isDebugEnabled())
				getLog().debug("asking factory to find stylesheet");

			xslSource = new ArrayList<Source>();
			// The factory's own lookup, with no media, title or charset filter.
			xslSource.add(transformerFactory.getAssociatedStylesheet(source,
					null, null, null));
		}

		return xslSource;
	}

	/**
	 * Gets the stylesheets associated with the source.
	 *
	 * @param source
	 *            the source
	 * @return the associated stylesheets
	 * @throws Exception
	 *             the exception
	 */
	private List<Source> getAssociatedStylesheet(DOMSource source)
			throws Exception {

		List<Source> result = new ArrayList<Source>();

		List<XMLStylesheetProcessingInstructionWrapper> pis = findStyleSheeetPI(source);

		// findStyleSheeetPI returns null rather than an empty list when no instruction matches.
		if (pis == null)
			return result;

		// A resolver set on the factory takes precedence; without one, each href is made absolute
		// against the source system id and wrapped as a SAXSource to be parsed later.
		URIResolver resolver = transformerFactory.getURIResolver();

		// resolve each href attribute
		for (XMLStylesheetProcessingInstructionWrapper pi : pis)
			try {
				if (resolver != null)
					result.add(resolver.resolve(pi.getHref(),
							source.getSystemId()));
				else {
					String href = SystemIDResolver.getAbsoluteURI(pi.getHref(),
							source.getSystemId());
					result.add(new SAXSource(new InputSource(href)));
				}
			} catch (TransformerException te) {
				// Rethrown as SAXException, so the first href that fails to resolve aborts the
				// whole lookup.
				throw new SAXException(te);
			}

		return result;
	}

	// look for unparsed xml stylesheet processing instructions among DOMSource
	// children
	private List<XMLStylesheetProcessingInstructionWrapper> findStyleSheeetPI(
			DOMSource source) throws SAXException {

		List<XMLStylesheetProcessingInstructionWrapper> res = new ArrayList<XMLStylesheetProcessingInstructionWrapper>();

		// Only direct children of the source node are examined, so for a Document the instructions
		// must sit at the top level.
		NodeList nodeList = source.getNode().getChildNodes();

		int length = nodeList.getLength();

		for (int i = 0; i < length; ++i) {
			Node node = nodeList.item(i);

			if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				ProcessingInstruction pi = (ProcessingInstruction) node;

				if (pi.getTarget().equalsIgnoreCase(STYLESHEET_PI))
					res.add(new XMLStylesheetProcessingInstructionWrapper(pi));
			}
		}

		if (res.isEmpty()) {
			getLog().debug(
					"could not find associated stylesheets for ("
							+ source.getSystemId() + ")");

			return null;
		}

		// The wrapper's natural ordering sets the order of the stages in the chain.
		Collections.sort(res);

		if (getLog().isDebugEnabled()) {
			getLog().debug("List of stylesheets in (" + source.getSystemId() + "):");
			for(XMLStylesheetProcessingInstructionWrapper x : res)
				getLog().debug(" - " + x);
		}

		return res;
	}

	/**
	 * Puts override entries already in parameters that have the same name.
	 */
	private void addCustomParameters(Map<String, String> parameters,
			Properties xslParams) {
		if (xslParams != null)
			for (String key : xslParams.stringPropertyNames())
				parameters.put(key, xslParams.getProperty(key));
	}

	private void addSystemParameters(Map<String, String> map) {
		map.put("_root_context", getRootContext());
		map.put("_ef_cache_timestamp", String.valueOf(Utils.getCacheTimestamp()));
	}

	/**
	 * Protected, so a subclass can override the value passed as _root_context.
	 */
	protected String getRootContext() {
		return Utils.getRootContext();
	}

	/**
	 * Later puts win: request parameters are overwritten by transformer.xsl.parameters of the same
	 * name, and both by the two system parameters. Example: a request parameter _root_context=x is
	 * replaced by getRootContext(). Every value reaches the stylesheet as a String.
	 */
	private void addParameters(Transformer transformer,
			HttpServletRequest request, Properties xslParams) {

		Map<String, String> parameters = getParameters(request);
		addCustomParameters(parameters, xslParams);
		addSystemParameters(parameters);

		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			transformer.setParameter(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Only names accepted by isValidXSLTParameterName are copied; for a multi-valued parameter
	 * getParameter yields its first value.
	 */
	private Map<String, String> getParameters(HttpServletRequest request) {
		Map<String, String> params = new HashMap<String, String>();
		if (request != null) {
			// parameters coming from query string and post request (forms)
			Enumeration parameters = request.getParameterNames();

			if (parameters != null)
				while (parameters.hasMoreElements()) {
					String name = (String) parameters.nextElement();

					if (isValidXSLTParameterName(name))
						params.put(name, request.getParameter(name));
					else if (getLog().isInfoEnabled())
						getLog().info("name (" + name + ") is not valid");
				}
		}
		return params;
	}

	/**
	 * xsl parameter name must begin with a letter or an '_'. Other
	 * characters should be letters, digits, hyphen, period or underscore.
	 */
	private boolean isValidXSLTParameterName(String name) {
		// Example: _page and a1.b-c pass, while 1abc and "a b" fail. An empty name makes first()
		// return DONE, which is not a letter, so it is rejected.
		StringCharacterIterator iter = new StringCharacterIterator(name);

		char c = iter.first();

		// test first char
		if (!Character.isLetter(c) && c != '_')
			return false;

		// Stops at DONE, so a one-character name needs only the first-character test.
		for (c = iter.next(); c != CharacterIterator.DONE; c = iter.next())
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_'
					&& c != '.')
				return false;

		return true;
	}
}
