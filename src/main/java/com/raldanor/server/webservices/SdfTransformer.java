/*
 * Prepares service description documents for the web-service layer. pruneDiscoveryDocument copies
 * a discovery document, keeping the root, its first agent and the one service whose id matches.
 * transform runs the fixed stylesheet over a document, passing a flag for hidden services.
 * getSdfClone fetches a document by path from the cache. The parser, transformer and cache are
 * supplied by the caller and shared by all calls. The class holds no other state, and failures
 * from the transformer and the cache are rethrown as RaldaNorInternalException.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SdfTransformer {

    /**
     * The path is resolved once, when the class loads, from the RaldaNor root.
     */
    private static final String WS_XSL =
            Utils.getEfRoot() + "/plugins/webservices/lib/xsl/com.raldanor.webservices.xsl";
    private static final String KEEP_HIDDEN_SERVICES = "keep_hidden_services";

    /**
     * The parser also creates the empty documents that pruning and transformation write into.
     */
    private final DocParser docParser;
    private final DocTransformer docTransformer;
    private final DocumentCache docCache;

    SdfTransformer(DocParser parser, DocTransformer transformer, DocumentCache cache) {
        docParser = parser;
        docTransformer = transformer;
        docCache = cache;
    }

    /**
     * Builds a new document holding the discovery root, its first agent and
     * only the service whose id matches the given service id, if any.
     * @return the pruned document, the original document if it has no discovery element,
     * or null if the document is null
     */
    Document pruneDiscoveryDocument(Document document, String serviceID) {

        if (document == null) {
            return null;
        }

        // Only the first discovery element is used, even if the document holds several.
        NodeList nodeList = document.getElementsByTagName("ef:discovery");
        if (nodeList.getLength() <= 0) {
            return document;
        }

        Element discoveryRoot = (Element) nodeList.item(0);
        Document newDocument = docParser.newDocument();
        // A shallow import copies the element and its attributes but no children, so the copy
        // holds only nodes appended below.
        Element newRootNode = (Element) newDocument.importNode(discoveryRoot, false);
        newDocument.appendChild(newRootNode);

        // getElementsByTagName searches all descendants, not only direct children.
        NodeList agents = discoveryRoot.getElementsByTagName("ef:agent");
        if (agents.getLength() <= 0) {
            return newDocument;
        }

        Element agentNode = (Element) agents.item(0);
        Element newAgentNode = (Element) newDocument.importNode(agentNode, false);
        newRootNode.appendChild(newAgentNode);

        NodeList services = agentNode.getElementsByTagName("ef:service");
        int length = services.getLength();

        if (length <= 0) {
            return newDocument;
        }

        // The web-service id is converted to the SDF id form before it is compared with each
        // service's id attribute.
        String sdfServiceId = WSUtils.wsServiceId2sdfServiceId(serviceID);
        getlog().debug("sdfServiceId: " + sdfServiceId);

        // The first match wins and is copied with its whole subtree. If no service matches, the
        // copied agent stays empty.
        for (int i = 0; i < length; i++) {
            Element targetService = (Element) services.item(i);
            if (targetService.getAttribute("id").equals(sdfServiceId)) {
                Element newTargetService = (Element) newDocument.importNode(targetService,  true);
                newAgentNode.appendChild(newTargetService);
                break;
            }
        }

        return newDocument;
    }

    /**
     * The document, the stylesheet source and the parameters go to DocTransformer in a map, and
     * the output is written into a fresh document through DOMResult. The flag reaches the
     * stylesheet as the string "true" or "false".
     */
    Document transform(Document document, boolean keepHiddenServices) throws RaldaNorInternalException {

        Document result = docParser.newDocument();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("transformer.doc.in", new DOMSource(document));
        params.put("transformer.xsl", new StreamSource(WS_XSL));
        java.util.Properties xsltParams = new java.util.Properties();
        xsltParams.put(KEEP_HIDDEN_SERVICES, Boolean.toString(keepHiddenServices));

        params.put("transformer.xsl.parameters", xsltParams);

        try {
            docTransformer.transform(document, params, new DOMResult(result));
            return result;
        } catch (Exception exc) {
            // Only the message of the caught exception is carried over.
            throw new RaldaNorInternalException(exc.getMessage());
        }
    }

    /**
     * A failure adds the requested path to the cache's message.
     */
    Document getSdfClone(final String path) throws RaldaNorInternalException {
        try {
            return docCache.getDocumentClone(path);
        } catch (DocumentCreateException dce) {
            throw new RaldaNorInternalException(dce.getMessage() + "\nOffending path: " + path);
        }
    }

    /**
     * Looked up on each call and keyed by the runtime class.
     */
    private Log getlog() {
        return LogFactory.getLog(getClass());
    }
}
