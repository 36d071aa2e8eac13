/*
 * Renames spoolers from ef:spooler-info tags. For each tag with a uri that resolves to a spooler
 * the user may write, the info attribute becomes the new name, the change is stored through the
 * repository and the tag is rewritten to carry the uri with the name as text. Any failure only
 * logs, and the tag is left as it was. The tag name and name attribute come from protected methods
 * that subclasses can override.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TBE for ef:spooler-info is:
 * <ef:spooler-info uri="..." info="..."/>
 */
public class SpoolerInfo extends AbstractCommand {

    private static final String EF_SPOOLER_INFO = "ef:spooler-info";
    private static final String INFO = "info";

    @SuppressWarnings("boxing")
    @Override
    public Document execute(final Document document,
            Map<String, Object> environment) {
        // The environment must supply a Log under "log"; it is used without a null check.
        Log log = (Log) environment.get("log");

        if (log.isDebugEnabled()) {
            log.debug("BEGIN");
        }
        final User user = getUser(environment);

        // Without a user no tag is processed or changed.
        if (user != null) {
            if (log.isDebugEnabled()) {
                log.debug("user (" + user.getUsername() + ")");
            }
            SpoolerRepository repository = (SpoolerRepository) environment
                    .get("repository");
            // The repository is fetched once and shared by all tags.
            for (final Element info : getTags(document, getHandledTagName())) {
                final String uri = info.getAttribute("uri");
                final String name = info.getAttribute(getNameAttribute());
                // we have the info, we have to find the spooler
                if (!Utils.isVoid(uri)) {
                    final Spooler spooler = repository.getSpooler(uri);
                    // we have the spooler
                    if (spooler != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("found spooler (" + spooler
                                    + ") for uri (" + uri + ")");
                        }
                        // Write access is required because renaming changes stored spooler state;
                        // a refusal leaves both the spooler and the tag unchanged.
                        try {
                            AuthorizationChecks
                                    .checkWriteAuthorizationOnSpooler(user,
                                            spooler);
                            if (log.isDebugEnabled()) {
                                log.debug("renaming spooler");
                            }
                            changeSpoolerName(document, info, spooler,
                                    repository, name, log);
                        } catch (final UnauthorizedOperationException e) {
                            getLog().warn(
                                    "user (" + user.getUsername()
                                            + ") is not authorized to rename "
                                            + "spooler (" + uri + "), "
                                            + "spooler cannot be renamed");
                        }
                    } else {
                        if (log.isWarnEnabled()) {
                            log.warn("no spooler found for uri (" + uri + ")");
                        }
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("no uri specified");
                    }
                }
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("user is NULL!");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("END");
        }
        return document;
    }

    protected String getNameAttribute() {
        return INFO;
    }

    protected String getHandledTagName() {
        return EF_SPOOLER_INFO;
    }

    /**
     * A void alias changes nothing. Otherwise the name is set and then stored with
     * repository.update, so the stored spooler holds the new name. The tag is then rewritten: for
     * example, uri="u" info="Reports" becomes a tag with the uri handed to addURI and the text
     * "Reports", without the info attribute.
     */
    private void changeSpoolerName(final Document document,
            final Element info, final Spooler spooler,
            SpoolerRepository repository, final String alias, Log log) {

        if (!Utils.isVoid(alias)) {
            spooler.setName(alias);
            repository.update(spooler);
            if (log.isDebugEnabled()) {
                log.debug("changed (" + spooler + ") name to (" + alias + ")");
            }
            // to have a complete tag with the uri and the name as text
            // we just have to remove the name attribute and set the text
            info.removeAttribute(getNameAttribute());
            addURI(info, spooler.getURI());
            info.appendChild(document.createTextNode(alias));
        } else {
            log.warn("didn't set alias for spooler (" + spooler
                    + ") since it's void");
        }
    }

    @Override
    public boolean requireClientSession() {
        return false;
    }
}
