/*
 * Runs spooler-related service requests through the server against the system service definition,
 * parses the returned DOM and turns its elements into web-service value objects for flows, flow
 * entities, files, places and metadata. Each non-private method that takes a flow ID checks it
 * through checkFlow before any server call, and checkFlow throws InvalidFlowID when the repository
 * has no spooler for that ID. getFlowStatus and getFlowPlaces share the show.spooler request.
 * getFlowEntities chooses between the file-manager browse service and the classic show-spooler
 * listing, and getFlowFiles wraps a root listing. Metadata is read straight from the repository
 * rather than through the server.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This manager collects access to flow-related operations.
 */
class FlowManager {

    /**
     * Service URIs inside the system service definition, passed as the service ID to the server's
     * run and runAndTransform calls.
     */
    private static final String SYSTEM_URI = "//com.raldanor.system/";
    private static final String LIST_SPOOLERS_DATA_URI = SYSTEM_URI
            + "list.spoolers.data";
    private static final String SHOW_SPOOLER_URI = SYSTEM_URI + "show.spooler";
    private static final String DESTROY_SPOOLER_URI = SYSTEM_URI
            + "destroy.spooler";
    private static final String URI = "uri";
    /**
     * Single parameter name shared by showSpooler and destroyFlow, paired each time with a
     * one-element value array holding the flow ID.
     */
    private static final String[] URI_PARAMETER = { URI };

    private final RaldaNorServer server;
    private final SpoolerRepository repository;
    private final DocParser parser;

    FlowManager(RaldaNorServer server, SpoolerRepository repository,
            DocParser parser) {
        this.server = server;
        this.repository = repository;
        this.parser = parser;
    }

    /**
     * Lists spoolers by running list.spoolers.data with maxResults set to "-1" and the caller's
     * filter, transforming the output as xml into a fresh parser document; each ef:spooler element
     * anywhere in the result becomes one Flow, in document order.
     */
    Flow[] getFlows(String sessionID, String filter)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        final DOMResult result = new DOMResult(this.parser.newDocument());
        final OptionValue[] options = {
                new OptionValue("maxResults", new String[] { "-1" }, false),
                new OptionValue("filter", new String[] { filter }, false), };
        this.server.runAndTransform("/lib/xml/com.raldanor.system.xml", sessionID,
                LIST_SPOOLERS_DATA_URI, options, "xml", result);

        // The cast relies on getNode returning the Document given to the DOMResult constructor.
        final Document document = (Document) result.getNode();
        // The guard avoids serializing the whole document when debug logging is off.
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug(
                    "result Document \n" + WSUtils.documentToString(document));
        }
        final NodeList spoolerList = document.getElementsByTagName("ef:spooler");
        final List<Flow> flows = new ArrayList<Flow>();

        for (int i = 0, length = spoolerList.getLength(); i < length; i++) {
            final Element spooler = (Element) spoolerList.item(i);
            final Flow curFlow = WSUtils.toFlowFromSpoolerTag(spooler);
            flows.add(curFlow);
        }
        return flows.toArray(new Flow[flows.size()]);
    }

    /**
     * Reduces a flow's job states to one int: runs show.spooler, appends the whole serialized
     * response document to the caller's rawStatus without clearing what it already holds, collects
     * the text of every grid:status element in document order and hands the array to
     * Flow.asFlowStatus. With no grid:status elements an empty array is passed.
     */
    int getFlowStatus(String sessionID, String flowID, StringBuilder rawStatus)
            throws InvalidFlowID, RaldaNorInternalException, InvalidSDF,
            InvalidSession, InvalidServiceID {
        this.checkFlow(flowID);
        final Node node = this.showSpooler(sessionID, flowID);
        rawStatus.append(WSUtils.documentToString(node.getOwnerDocument()));
        final NodeList gridStatusList = node.getOwnerDocument()
                .getElementsByTagName("grid:status");
        final int length = gridStatusList.getLength();
        final String[] jobsStatus = new String[length];
        for (int i = 0; i < length; i++) {
            jobsStatus[i] = gridStatusList.item(i).getTextContent();
        }
        return Flow.asFlowStatus(jobsStatus);
    }

    /**
     * Runs show.spooler with uri set to the flow ID; callers read the whole owner document of the
     * returned node, not just the node.
     */
    private Node showSpooler(String sessionID, String flowID)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        return this.server.run("/lib/xml/com.raldanor.system.xml", sessionID,
                SHOW_SPOOLER_URI, URI_PARAMETER, new String[] { flowID });
    }

    /**
     * After the existence check, runs destroy.spooler with uri set to the flow ID; the node the
     * server returns is ignored.
     */
    void destroyFlow(String sessionID, String flowID) throws InvalidFlowID,
            RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        this.checkFlow(flowID);
        this.server.run("/lib/xml/com.raldanor.system.xml", sessionID,
                DESTROY_SPOOLER_URI, URI_PARAMETER, new String[] { flowID });
    }

    /**
     * Lists a flow directory. A void vroot selects the classic show-spooler listing, where vroot
     * plays no further part; otherwise the fm browse.data service is queried with the spooler ID,
     * the decoded path and the decoded vroot.
     */
    FlowEntity[] getFlowEntities(String sessionID, String flowID,
            String relativePath, String vroot) throws InvalidFlowID,
            RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        this.checkFlow(flowID);
        if (Utils.isVoid(vroot)) {
            return this.oldFlowEntities(sessionID, flowID, relativePath);
        }
        return this.newFlowEntities(sessionID, flowID, relativePath, vroot);
    }

    /**
     * Both relativePath and vroot pass through WSUtils.decode before being sent; the download URL
     * is fetched after the browse call and given to every converted entity.
     */
    private FlowEntity[] newFlowEntities(String sessionID, String flowID,
            String relativePath, String vroot)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        final String[] names = { "spooler", "path", "vroot" };
        final String[] params = { flowID, WSUtils.decode(relativePath),
                WSUtils.decode(vroot) };
        final Node node = this.server.run("/fm/lib/xml/com.raldanor.fm.xml",
                sessionID, "//com.raldanor.fm/browse.data", names, params);

        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug(
                    "node Document \n"
                            + WSUtils.documentToString(node.getOwnerDocument()));
        }
        // The download URL is resolved against the system service definition, not the fm
        // definition used for browsing.
        final String downloadServletURL = this.server.getDownloadURL(
                "/lib/xml/com.raldanor.system.xml", sessionID);
        final List<FlowEntity> ffiles = this.parseFileElements(node, flowID,
                downloadServletURL);
        return ffiles.toArray(new FlowEntity[ffiles.size()]);
    }

    private FlowEntity[] oldFlowEntities(String sessionID, String flowID,
            String relativePath) throws RaldaNorInternalException, InvalidSDF,
            InvalidSession, InvalidServiceID {
        // At the spooler root the request carries uri and _ui=classic. Below the root, a third
        // name/value pair adds _sub with the decoded path.
        final String[] names = this.isSpoolerRoot(relativePath) ? new String[2]
                : new String[3];
        names[0] = URI;
        names[1] = "_ui";

        final String[] params = this.isSpoolerRoot(relativePath) ? new String[2]
                : new String[3];
        params[0] = flowID;
        params[1] = "classic";

        // Example: relativePath "/a/b" sends names uri, _ui, _sub with values flowID, classic and
        // the decoded "/a/b", while "/" sends only the first two pairs.
        if (!this.isSpoolerRoot(relativePath)) {
            names[2] = "_sub";
            params[2] = WSUtils.decode(relativePath);
        }
        final Node node = this.server.run("/lib/xml/com.raldanor.system.xml",
                sessionID, SHOW_SPOOLER_URI, names, params);

        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug(
                    "node Document \n"
                            + WSUtils.documentToString(node.getOwnerDocument()));
        }
        final String downloadServletURL = this.server.getDownloadURL(
                "/lib/xml/com.raldanor.system.xml", sessionID);
        // This listing is read from ef:show-spooler elements, whereas the browse path reads
        // fm:items.
        final List<FlowEntity> ffiles = this.parseShowSpoolerElements(node,
                downloadServletURL);
        return ffiles.toArray(new FlowEntity[ffiles.size()]);
    }

    /**
     * Only a void path or exactly "/" counts as the root; "//" or "/dir" are treated as
     * subdirectories.
     */
    private boolean isSpoolerRoot(String relativePath) {
        return Utils.isVoid(relativePath) || "/".equals(relativePath);
    }

    /**
     * Walks every ef:show-spooler element in the owner document and every ef:file descendant
     * within it, building each entity from the file element, its parent element, the enclosing
     * ef:show-spooler and the download URL; the result keeps document order.
     */
    private List<FlowEntity> parseShowSpoolerElements(Node node,
            String downloadServletURL) {
        final List<FlowEntity> ffiles = new ArrayList<FlowEntity>();

        final NodeList nl = node.getOwnerDocument().getElementsByTagName(
                "ef:show-spooler");
        for (int idx = 0, spLength = nl.getLength(); idx < spLength; idx++) {
            final Element efshowspooler = (Element) nl.item(idx);

            final NodeList effileNL = efshowspooler
                    .getElementsByTagName("ef:file");
            for (int i = 0, length = effileNL.getLength(); i < length; i++) {
                final Element fileEl = (Element) effileNL.item(i);
                // The parent cast holds because an ef:file found under ef:show-spooler always has
                // an element as its parent.
                final FlowEntity entity = WSUtils.spooler2Entity(fileEl,
                        (Element) fileEl.getParentNode(), efshowspooler,
                        downloadServletURL);

                ffiles.add(entity);

                // The logged number is the zero-based position of the entity just added, counted
                // across all show-spooler blocks.
                if (this.getLog().isDebugEnabled()) {
                    this.getLog().debug(
                            "Tag <ef:file> + " + entity
                                    + " - file number (" + (ffiles.size() - 1)
                                    + ")");
                }
            }
        }
        return ffiles;
    }

    /**
     * Counterpart for the browse response: each fm:item under each fm:items element becomes an
     * entity through WSUtils.item2Entity, which also receives its fm:items container and the flow
     * ID.
     */
    private List<FlowEntity> parseFileElements(Node node, String flowID,
            String downloadServletURL) {
        final List<FlowEntity> ffiles = new ArrayList<FlowEntity>();

        final NodeList itemsList = node.getOwnerDocument()
                .getElementsByTagName("fm:items");
        for (int j = 0, length = itemsList.getLength(); j < length; j++) {
            final Element items = (Element) itemsList.item(j);
            final NodeList itemList = items.getElementsByTagName("fm:item");

            for (int i = 0, len = itemList.getLength(); i < len; i++) {
                final FlowEntity entity = WSUtils.item2Entity((Element) itemList
                        .item(i), items, flowID, downloadServletURL);
                ffiles.add(entity);

                if (this.getLog().isDebugEnabled()) {
                    this.getLog().debug(
                            "Tag <fm:item> + " + entity
                                    + " - file number (" + (ffiles.size() - 1)
                                    + ")");
                }
            }
        }
        return ffiles;
    }

    /**
     * Lists the root with path "/" and an empty vroot and wraps each entity in a FlowFile in the
     * same order; InvalidFlowID comes from the check inside getFlowEntities.
     */
    FlowFile[] getFlowFiles(String sessionID, String flowID)
            throws InvalidFlowID, RaldaNorInternalException, InvalidSDF,
            InvalidSession, InvalidServiceID {
        return this.toFlowFile(this.getFlowEntities(sessionID, flowID, "/", ""));
    }

    private FlowFile[] toFlowFile(FlowEntity[] entities) {
        final List<FlowFile> files = new ArrayList<FlowFile>();
        for (final FlowEntity entity : entities) {
            files.add(new FlowFile(entity));
        }
        return files.toArray(new FlowFile[files.size()]);
    }

    /**
     * Existence is the only test: a flow is valid when the repository returns a non-null spooler
     * for its ID.
     */
    private void checkFlow(String flowID) throws InvalidFlowID {
        if (this.repository.getSpooler(flowID) == null) {
            throw new InvalidFlowID(flowID);
        }
    }

    /**
     * Makes no server call, so only InvalidFlowID can be thrown. The key/value pairs are copied
     * while holding the spooler's monitor, which excludes any other code synchronizing on the same
     * Spooler during the copy.
     */
    FlowMetadata[] getFlowMetadata(String sessionID, String flowID)
            throws InvalidFlowID {
        this.checkFlow(flowID);
        final Spooler spooler = this.repository.getSpooler(flowID);
        final List<FlowMetadata> list = new ArrayList<FlowMetadata>();
        synchronized (spooler) {
            for (final Spooler.Metadata metadata : spooler.getAllMetadata()) {
                list.add(new FlowMetadata(metadata.getKey(), metadata.getValue()));
            }
        }
        return list.toArray(new FlowMetadata[list.size()]);
    }

    /**
     * The logger is looked up on every call rather than kept in a field.
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }

    /**
     * Each hy:add-vroot element in the show.spooler response yields one FlowPlace, using its id
     * attribute as the vroot and the contents of its hy:label, read through
     * WSUtils.getTagContents, as the name.
     */
    FlowPlace[] getFlowPlaces(String sessionID, String flowID)
            throws InvalidFlowID, RaldaNorInternalException, InvalidSDF,
            InvalidSession, InvalidServiceID {
        this.checkFlow(flowID);
        final Node node = this.showSpooler(sessionID, flowID);
        final List<FlowPlace> places = new ArrayList<FlowPlace>();
        final NodeList list = node.getOwnerDocument().getElementsByTagName(
                "hy:add-vroot");
        for (int i = 0, length = list.getLength(); i < length; i++) {
            final Element vrootElem = (Element) list.item(i);
            places.add(new FlowPlace(vrootElem.getAttribute("id"), WSUtils
                    .getTagContents(vrootElem, "hy:label")));
        }
        return places.toArray(new FlowPlace[places.size()]);
    }

}
