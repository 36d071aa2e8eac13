/*
 * Filters a service definition document for one user. A selector first gets an XPath built from
 * the user name and returns the ids of the ACLs granting that user. Each ef:service naming an ACL
 * outside that list is then removed, and finally every ef:acl element is stripped. The document is
 * changed in place and returned.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Applies the ACLs a service definition holds. An ACL is an <code>ef:acl</code> element with an
 * id, listing users in the <code>user</code> attribute of its <code>ef:grant</code> and
 * <code>ef:deny</code> children ("*" stands for every user); a service names its ACL in its
 * <code>acl</code> attribute:
 *
 * <pre>
 * &lt;ef:acl id="staff"&gt;&lt;ef:grant user="alice"/&gt;&lt;/ef:acl&gt;
 * &lt;ef:service id="report" acl="staff"&gt;...&lt;/ef:service&gt;
 * </pre>
 *
 * A user sees a service with no ACL, or one whose ACL grants and does not deny the user; an ACL
 * id the document does not define grants nobody. The ACLs themselves are removed from the result.
 */
public class AuthorizationManagerImpl implements AuthorizationManager {

    private static final String EF_SERVICE = "ef:service";
    private static final String EF_ACL = "ef:acl";
    private static final String ACL = "acl";

    /** {@inheritDoc} */
    public Document applyACL(final Document document, final String user, final String pluginRoot) {
        // Computed once, before any node is removed, so the removals below cannot change which
        // ACLs count as granted.
        final List<String> granted = new XPathSelector(document).select(grantedTo(user));
        if (getLog().isDebugEnabled()) {
            getLog().debug("user (" + user + ") plugin (" + pluginRoot + ") granted ACLs " + granted);
        }
        final NodeList services = document.getElementsByTagName(EF_SERVICE);
        // getElementsByTagName returns a live list, so removal runs from the end: removing item i
        // leaves items 0 to i-1 where they were.
        for (int i = services.getLength() - 1; i >= 0; i--) {
            final Element service = (Element) services.item(i);
            final String acl = service.getAttribute(ACL);
            // An absent acl attribute reads as the empty string, so a service without an ACL
            // always stays.
            if (!Utils.isVoid(acl) && !granted.contains(acl)) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("service (" + service.getAttribute("id") + ") is not visible to (" + user + ")");
                }
                service.getParentNode().removeChild(service);
            }
        }
        final NodeList acls = document.getElementsByTagName(EF_ACL);
        for (int i = acls.getLength() - 1; i >= 0; i--) {
            // Every ACL is removed, granted or not, so the result never shows ACL definitions.
            acls.item(i).getParentNode().removeChild(acls.item(i));
        }
        return document;
    }

    /**
     * @return the XPath of the ACLs that grant the user and do not deny it
     */
    private static String grantedTo(final String user) {
        // For user bob this gives //ef:acl[ef:grant[@user='bob' or @user='*'] and
        // not(ef:deny[@user='bob' or @user='*'])], so a deny of "*" overrides even a grant by
        // name; a void user is compared as the empty string.
        final String names = "@user=" + literal(Utils.isVoid(user) ? "" : user) + " or @user='*'";
        return "//ef:acl[ef:grant[" + names + "] and not(ef:deny[" + names + "])]";
    }

    /**
     * @return the XPath string literal of the value, quotes included
     */
    private static String literal(final String value) {
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        // XPath 1.0 literals cannot escape quotes, so a value holding a single quote is split:
        // O'Hara becomes concat('O', "'", 'Hara').
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
