/*
 * Expands each ef:show-spooler tag into an ef:spooler element that lists the spooler's files, or
 * into a compact summary. execute resolves the user and hands each tag to handleShowSpoolerTag.
 * That method looks up the spooler in the environment's repository and holds the spooler's monitor
 * while it checks read access and fills the tag through addSpoolerContentTo. addSpoolerContentTo
 * writes the spooler attributes first, then lists the directory or reuses an already expanded tag,
 * and adds the metadata the user may read. A tag that ends with no content, fails a check or is
 * ignored is removed or marked so later passes skip it.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.processor.commands.listspoolers.SpoolerData;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TBE for ef:show-spooler is:
 * <ef:show-spooler uri="..." [sub="..."] />
 * that is filled with a list of ef:file tags defining the spooler
 * content.
 */
public class ShowSpooler extends AbstractCommand {
    private static final String EF_SHOW_SPOOLER = "ef:show-spooler";
    // options
    private static final String SUB = "sub";
    // returned tags:
    private static final String EF_SPOOLER = "ef:spooler";
    private static final String EF_TITLE = "ef:title";
    // spooler attributes
    private static final String ORDER_PRIORITY = "order-priority";
    /**
     * Fallback order priority, used whenever the order-priority property is void.
     */
    private static final String DEFAULT_PRIORITY = "100";
    // plugin attribute
    private static final String PLUGIN = "plugin";
    /**
     * Plugin value stamped on ef:spooler elements built here; findSystemSpooler later matches it
     * case-insensitively to find the element whose title it may rewrite.
     */
    private static final String SYSTEM_PLUGIN = "ef";
    // options
    private static final String ATTRIBUTE_COMPACT = "compact";
    // file attributes
    private static final String FILE = "ef:file";
    private static final String SIZE = "size";
    private static final String TIME_STAMP = "timestamp";
    // others attributes
    private static final String DIR = "dir";
    private static final String PATH = "path";
    private static final String ENCODED_NAME =
            "enc-name";
    private static final String IS_READABLE = "is-readable";
    // countHiddenFiles attribute
    private static final String COUNT_HIDDEN_FILES =
            "countHiddenFiles";
    /**
     * A tag carrying this attribute as true is skipped by execute, and handleShowSpoolerTag sets
     * it once content is added, so running the command again over the same document does not
     * expand a tag twice.
     */
    private static final String PPT_IGNORE = "ppt-ignore";

    /**
     * @param document
     *            the xml document representation
     * @param environment
     *            the environment
     * @return the processed xml document
     */
    @Override
    public Document execute(final Document document,
            Map<String, Object> environment) {
        // Without a user no tag is touched at all, so ef:show-spooler tags stay in the document
        // unexpanded.
        final User user = getUser(environment);
        if (user != null) {
            getLog().debug("found user (" + user.getUsername() + ")");
            for (final Element show : getTags(document, EF_SHOW_SPOOLER)) {
                // The attribute defaults to false, so a tag without it is always processed.
                final boolean pptIgnore = XMLUtils.getAttributeAsBoolean(show,
                        PPT_IGNORE, false, getLog());
                if (!pptIgnore) {
                    handleShowSpoolerTag(document, show, user, environment);
                } else {
                    getLog().debug("Ignore <" + EF_SHOW_SPOOLER + "> tag since "
                            + "the " + PPT_IGNORE + " attribute is "
                            + "true");
                }
            }
        } else {
            getLog().warn("user is NULL");
        }
        return document;
    }

    /**
     * Every path that cannot show the spooler removes the tag: void uri, unknown spooler, hidden
     * spooler, refused read access or no content. Only a tag that received content is kept, and it
     * is then marked with ppt-ignore.
     */
    private void handleShowSpoolerTag(final Document document,
            final Element showSpooler, final User user,
            Map<String, Object> environment) {
        final String uri = showSpooler.getAttribute("uri");
        final String subDir = showSpooler.getAttribute(SUB);
        getLog().debug("found uri(" + uri + ") and sub(" + subDir + ")");
        if (!Utils.isVoid(uri)) {
            // The repository must be in the environment under "repository"; a missing entry would
            // fail on the getSpooler call.
            SpoolerRepository repository = (SpoolerRepository) environment
                    .get("repository");
            final Spooler spooler = repository.getSpooler(uri);
            if (spooler != null) {
                // lock the spooler
                synchronized (spooler) {
                    // The monitor on the spooler is held from here to the end of the expansion;
                    // addMetadata takes the same monitor again, which Java allows because monitors
                    // are reentrant.
                    if (!spooler.isHidden()) {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug(
                                            "found spooler(" + spooler
                                                    + ") for uri (" + uri + ")");
                        }
                        try {
                            AuthorizationChecks
                                    .checkReadAuthorizationOnSpooler(user,
                                            spooler);
                            getLog().debug("adding spooler info");
                            // add spooler information to the tag
                            // very first step since it can alter attributes
                            // useful in the code below

                            final boolean contentAdded =
                                    addSpoolerContentTo(document,
                                            showSpooler, spooler, subDir, user);
                            // An empty result covers a spooler with no working directory and an
                            // empty listing without a sub attribute.
                            if (!contentAdded) {
                                getLog().warn(
                                        "spooler (" + uri
                                                + ") is empty so show-spooler"
                                                + " tag has been removed");
                                // it's empty, then remove it
                                remove(showSpooler);
                            } else {
                                // Marking the tag stops a later execute pass over the same
                                // document from appending a second listing.
                                showSpooler.setAttribute(PPT_IGNORE,
                                        "true");
                            }
                        } catch (final UnauthorizedOperationException e) {
                            // Unreadable spooler, remove it
                            getLog().warn(
                                    "user (" + user.getUsername()
                                            + ") is not authorized to read "
                                            + "spooler (" + uri + "), "
                                            + "show-spooler tag has been removed");

                            remove(showSpooler);
                        }
                    } else {
                        getLog().debug(
                                "the spooler (" + uri + ") is hidden so"
                                        + " show-spooler tag has been removed");
                        remove(showSpooler);
                    }
                }
            } else {
                getLog().warn(
                        "no spooler found for (" + uri + ") so show-spooler "
                                + "tag has been removed");
                remove(showSpooler);
            }
        } else {
            getLog().warn(
                    "invalid spooler uri (" + uri + ") so show-spooler "
                            + "tag has been removed");
            remove(showSpooler);
        }
    }

    /**
     * A detached element with no parent is left as it is instead of raising an error.
     */
    private void remove(Element element) {
        final Node parent = element.getParentNode();
        if (parent != null) {
            parent.removeChild(element);
        }
    }

    /**
     * Returns true when the tag should stay in the document. Spooler attributes are always written
     * before content when a working directory exists; without one nothing is added and false is
     * returned, so the caller removes the tag.
     */
    private boolean addSpoolerContentTo(final Document document,
            final Element showSpoolerElement,
            final Spooler spooler, final String subDir,
            final User user) {
        boolean contentAdded = false;
        if (spooler.getWorkingDirectory() != null) {
            addSpoolerInformation(showSpoolerElement, spooler);
            // An expanded tag already holds its listing, so the directory is not read again; only
            // the emptiness check and the metadata are redone.
            if (!XMLUtils.getAttributeAsBoolean(showSpoolerElement,
                    "expanded", false, getLog())) {
                contentAdded =
                        addSpoolerContent(document, showSpoolerElement,
                                spooler, subDir, user);

            } else {
                // just need to set the content
                getLog().debug("spooler already expanded");
                // check if it's empty or not
                final NodeList fileList =
                        showSpoolerElement.getElementsByTagName(FILE);
                // getElementsByTagName searches all descendants, so ef:file elements nested at any
                // depth count. The tag is kept if it has at least one, or if sub is set even with
                // zero files.
                final int length = fileList.getLength();
                getLog().debug(
                        "spooler element has (" + length + ") children");
                // it's not empty if it has children or sub is set
                contentAdded = length > 0 || !Utils.isVoid(subDir);

                // add metadata
                final NodeList efSpoolerNodes = showSpoolerElement
                        .getElementsByTagName(EF_SPOOLER);
                // Only the first ef:spooler descendant receives the metadata.
                if (efSpoolerNodes.getLength() > 0) {
                    addMetadata(document, efSpoolerNodes.item(0),
                            spooler, user);
                }
            }
        } else {
            if (getLog().isInfoEnabled()) {
                getLog().info("no working directory for ("
                        + spooler.getURI() + ") ?!?!?");
            }
        }
        return contentAdded;
    }

    /**
     * The compact attribute, false by default, chooses between the summary built by SpoolerData
     * and the full per-file listing.
     */
    private boolean addSpoolerContent(final Document document,
            final Element showSpoolerElement,
            final Spooler spooler, final String subDir,
            final User user) {
        if (XMLUtils.getAttributeAsBoolean(showSpoolerElement,
                ATTRIBUTE_COMPACT, false, getLog())) {
            return addCompactSpoolerContent(document, showSpoolerElement,
                    spooler, subDir);
        }

        return addFullSpoolerContent(document, showSpoolerElement, spooler,
                subDir, user);

    }

    /**
     * Always reports content, so a compact tag is never removed for being empty. Pattern and
     * locale come straight from the tag's attributes, with no check here for whether they are set.
     */
    private boolean addCompactSpoolerContent(final Document doc,
            final Element showSpoolerEl, final Spooler spooler,
            final String subDir) {
        final boolean countHiddenFiles = XMLUtils.getAttributeAsBoolean(
                showSpoolerEl, COUNT_HIDDEN_FILES, false, getLog());

        final String pattern = showSpoolerEl.getAttribute("pattern");
        final String locale = showSpoolerEl
                .getAttribute("locale");
        final SpoolerData sd =
                new SpoolerData(spooler, countHiddenFiles, pattern,
                        locale);

        showSpoolerEl.appendChild(sd.toNode(doc));
        return true;
    }

    /**
     * Lists the resolved directory, which is the spooler's working directory or the accepted sub
     * directory. An empty or unreadable directory adds nothing but still counts as content when
     * sub is set.
     */
    private boolean addFullSpoolerContent(final Document document,
            final Element showSpooler, final Spooler spooler,
            final String subDir, final User user) {
        final File directory = getWorkingDirectory(spooler, subDir);

        // listFiles returns null when the path is not a directory or cannot be read, which is
        // treated the same as an empty directory.
        final File files[] = directory.listFiles();
        boolean contentAdded = false;
        if (files != null && files.length > 0) {
            getLog().debug(
                    "directory (" + directory + ") has (" + files.length
                            + ") files");
            final String pattern = showSpooler
                    .getAttribute("pattern");
            final String locale = showSpooler
                    .getAttribute("locale");

            // The ef:spooler element is built and filled first and appended to the tag only once
            // the title, files and metadata are all in place.
            final Node spoolerElement = createSpooler(document, spooler, subDir);
            addSpoolerTitle(document, spoolerElement, spooler);
            for (final File file : files) {
                // Files that IOUtils reports as hidden are left out of the listing but still count
                // toward files.length in the check above.
                if (!IOUtils.isHidden(file)) {
                    // The root passed is the spooler's working directory, not the sub directory,
                    // so each path attribute keeps the sub directory prefix.
                    spoolerElement.appendChild(createNodeFrom(document, file,
                            spooler.getWorkingDirectory(), pattern, locale));
                }
            }
            // add metadata
            addMetadata(document, spoolerElement, spooler, user);

            showSpooler.appendChild(spoolerElement);
            contentAdded = true;
        } else {
            // it's not empty if it has a sub dir even if it has zero files
            contentAdded = !Utils.isVoid(subDir);
        }
        return contentAdded;
    }

    /**
     * Adds one ef:metadata element per entry that AuthorizationChecks lets the user read, with the
     * key as the attribute and the value as text.
     */
    private void addMetadata(final Document doc,
            final Node spoolerEl, final Spooler spooler, final User user) {
        // lock the spooler

        synchronized (spooler) {
            for (final Spooler.Metadata metadata : AuthorizationChecks
                    .filterReadableSpoolerMetadata(user, spooler, getLog())) {
                final Element tmpEl = doc.createElementNS(
                        "http://www.raldanor.com/2000/RaldaNor", "ef:metadata");
                tmpEl.setAttribute("attribute", metadata.getKey());
                tmpEl.setTextContent(metadata.getValue());
                // When visibility groups exist they are joined with commas, for example groups a
                // and b give restrict-visibility-to="a,b"; with none the attribute is omitted.
                if (!metadata.getVisibilityGroups().isEmpty()) {
                    tmpEl.setAttribute(
                            "restrict-visibility-to", StringUtils
                                    .join(metadata.getVisibilityGroups(), ","));
                }
                spoolerEl.appendChild(tmpEl);
                getLog().debug("Adding metadata (" + metadata.getKey() + ")");
            }

        }
    }

    /**
     * The order priority here comes only from the property or the default of 100 and ignores any
     * order-priority set on the show-spooler tag.
     */
    private Node createSpooler(final Document document,
            final Spooler spooler, final String subDir) {
        final Element spoolerElement =
                document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_SPOOLER);
        String priority = getProperty(ORDER_PRIORITY);
        if (Utils.isVoid(priority)) {
            priority = DEFAULT_PRIORITY;
        }
        spoolerElement.setAttribute(ORDER_PRIORITY, priority);
        // The dir attribute holds only the last name of the resolved directory, for example
        // "reports" for working directory /data/sp with sub "reports".
        final File directory = getWorkingDirectory(spooler, subDir);
        spoolerElement.setAttribute(DIR, directory.getName());
        spoolerElement.setAttribute(PLUGIN, SYSTEM_PLUGIN);
        return spoolerElement;
    }

    private void addSpoolerTitle(final Document document,
            final Node spoolerNode, final Spooler spooler) {
        final Element bold = document.createElement("b");
        bold.appendChild(document.createTextNode(spooler.getName()));
        final Element title =
                document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_TITLE);
        final String text = "Contents of spooler ";
        title.appendChild(document.createTextNode(text));
        title.appendChild(bold);
        spoolerNode.appendChild(title);
    }

    /**
     * Resolves sub against the spooler's working directory. A void sub, a sub refused by
     * isBrowsable and a sub that does not exist all fall back to the working directory itself.
     */
    private File getWorkingDirectory(final Spooler spooler,
            final String subDir) {
        File directory = spooler.getWorkingDirectory();
        if (!Utils.isVoid(subDir)) {
            if (isBrowsable(directory, subDir)) {
                directory = new File(directory, subDir);
                // For example, sub "old" under /data/sp where /data/sp/old is missing lists
                // /data/sp instead.
                if (!directory.exists()) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                "directory (" + directory
                                        + ") does not exist, using("
                                        + spooler.getWorkingDirectory() + ")");
                    }
                    directory = spooler.getWorkingDirectory();
                }
            } else {
                directory = spooler.getWorkingDirectory();
            }
        }
        return directory;
    }

    /**
     * Writes the uri, order priority, name and, for a spooler with a limited life, its expiry onto
     * the show-spooler tag, then refreshes the title of a previously built ef:spooler child.
     */
    private void addSpoolerInformation(final Element element,
            final Spooler spooler) {
        addURI(element, spooler.getURI());
        // set priority order
        // don't override an existing order priority
        if (!element.hasAttribute(ORDER_PRIORITY)) {
            // An order-priority already present on the tag is kept; otherwise the property is
            // used, or 100 when it is void.
            String priority = getProperty(ORDER_PRIORITY);
            if (Utils.isVoid(priority)) {
                priority = DEFAULT_PRIORITY;
                if (getLog().isDebugEnabled()) {
                    getLog().debug("using default priority");
                }
            }
            element.setAttribute(ORDER_PRIORITY, priority);
        }
        element.setAttribute("name", spooler.getName());
        // life-time is formatted with the tag's own pattern and locale attributes, while
        // life-time-long keeps the raw value of spooler.lifeTime() in milliseconds for sorting or
        // client-side formatting.
        if (!spooler.livesForever()) {
            final Date date = new Date(spooler.lifeTime());
            final DateFormat df =
                    getTimeFormatter(element.getAttribute("pattern"),
                            element.getAttribute("locale"));
            element.setAttribute("life-time",
                    df.format(date));
            // set the time as long
            element.setAttribute("life-time-long",
                    Long.toString(date.getTime()));
        }
        // alter the spooler tag if necessary
        setTitle(element.getElementsByTagName(EF_SPOOLER), spooler);
    }

    /**
     * Only matters for a tag that already holds an ef:spooler of this plugin. It replaces the
     * first text node of the first b inside the first ef:title when it differs from the spooler's
     * current name, so a renamed spooler shows its new name.
     */
    @SuppressWarnings("boxing")
    private void setTitle(final NodeList spoolers, final Spooler spool) {
        final Element spooler = findSystemSpooler(spoolers);
        // we have the spooler
        if (spooler != null) {
            NodeList list = spooler.getElementsByTagName(EF_TITLE);
            // and the title
            if (list.getLength() > 0) {
                final Element title = (Element) list.item(0);
                // now replace the old text
                list = title.getElementsByTagName("b");
                if (list.getLength() > 0) {
                    final Element bold = (Element) list.item(0);
                    final Node firstChild = bold.getFirstChild();
                    if (firstChild != null) {
                        final String dirName = firstChild.getNodeValue();
                        // The node value of a text child is its text, so the replacement happens
                        // only when the shown name differs.
                        if (!dirName.equals(spool.getName())) {
                            bold.replaceChild(spooler.getOwnerDocument()
                                    .createTextNode(spool.getName()),
                                    firstChild);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one ef:file element with size, readability, relative path, directory flag, name,
     * encoded name and a timestamp formatted with the given pattern and locale plus its raw
     * millisecond value.
     */
    @SuppressWarnings("boxing")
    private Node createNodeFrom(final Document document, final File file,
            final File root, final String pattern,
            final String locale) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("adding (" + file + ")");
        }
        final Element element =
                document.createElementNS("http://www.raldanor.com/2000/RaldaNor", FILE);
        element.setAttribute(SIZE, Long.toString(file.length()));
        // For the remote download manager the file is always marked as
        // readable, otherwise the real readability is returned.
        final String dm = Utils.getProperty("ef.download.manager", "remote");
        // The property defaults to "remote", so unless it is set to something else every file is
        // reported as readable whatever its real permissions.
        if (dm != null && dm.equalsIgnoreCase("remote")) {
            element.setAttribute(IS_READABLE, "true");
        } else {
            element.setAttribute(IS_READABLE, String.valueOf(file.canRead()));
        }
        // write the path relative to the spooler root so that the full
        // path on the server is not exposed
        String path = file.getAbsolutePath();
        // Drops the root path and one separator. For root /data/sp (8 characters) and file
        // /data/sp/sub/a.txt, substring(9) gives "sub/a.txt", which URLEncoder turns into
        // "sub%2Fa.txt". The file must lie under root for the cut to be meaningful.
        path = path.substring(root.getAbsolutePath().length() + 1);
        element.setAttribute(PATH, URLEncoder.encode(path));

        // Written as the text "true" or "false", telling directories from plain files.
        element.setAttribute(DIR, String.valueOf(file.isDirectory()));
        element.setAttribute("name", file.getName());
        element.setAttribute(ENCODED_NAME, URLEncoder.encode(file.getName()));
        final Date date = new Date(file.lastModified());
        final DateFormat df = getTimeFormatter(pattern, locale);
        element.setAttribute(TIME_STAMP, df.format(date));
        // set the time as long
        element.setAttribute("timestamp-long",
                Long.toString(date.getTime()));
        return element;
    }

    /**
     * Accepts sub only when it does not start with a dot and its normalized absolute path stays
     * under the normalized working directory. For /data/sp, "a/../b" resolves to /data/sp/b and is
     * accepted, while "x/../../other" resolves to /data/other and is refused.
     */
    private boolean isBrowsable(final File dir, final String subDir) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("dir(" + dir + "), subDir(" + subDir + ")");
        }
        boolean isBrowsable = false;
        // check it is not a sub-parent of the dir once normalized
        if (!subDir.startsWith(".")) {
            // A sub starting with a dot, such as "..", ".hidden" or "./a", is refused outright
            // without building a path.
            File file = new File(dir, subDir);
            file = file.getAbsoluteFile();
            try {
                // normalize both paths so that ".." segments cannot leave the spooler
                Path parent = dir.getAbsoluteFile().toPath().normalize();
                Path child = file.toPath().normalize();
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "parent(" + parent + "), child(" + child + ")");
                }
                isBrowsable = child.startsWith(parent);
            } catch (InvalidPathException e) {
                // A sub that cannot form a valid path on this platform is refused.
                isBrowsable = false;
            }
        }
        return isBrowsable;
    }

    /**
     * Returns the first element in the list whose plugin attribute equals "ef" ignoring case, or
     * null when there is none.
     */
    private Element findSystemSpooler(final NodeList spoolers) {
        Element spooler = null;
        for (int i = 0, length = spoolers.getLength(); i < length
                && spooler == null; ++i) {
            final Element s = (Element) spoolers.item(i);
            final String plugin = s.getAttribute(PLUGIN);
            if (SYSTEM_PLUGIN.equalsIgnoreCase(plugin)) {
                spooler = s;
            }
        }
        return spooler;
    }

    /**
     * The command runs without a client session.
     */
    @Override
    public boolean requireClientSession() {
        return false;
    }
}
