/*
 * Holds a fixed list of HTTP sessions and renders them as one ef:user-sessions DOM element for
 * scriptlets. The list is copied when the object is built, so sessions the server opens later are
 * not seen, while sessions invalidated later stay listed until toNode reaches them.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.JAXPParser;
import com.raldanor.server.utils.OutputUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The sessions of the server at one time, as handed to the scriptlets.
 */
public class UserSessions {

    private final List<HttpSession> sessions;

    /**
     * @param sessions the sessions
     */
    public UserSessions(final Collection<HttpSession> sessions) {
        // Copying into a new list keeps later changes to the passed collection out of this object;
        // a null collection throws here.
        this.sessions = new ArrayList<HttpSession>(sessions);
    }

    /**
     * An <code>ef:user-sessions</code> element with an <code>ef:user-session</code> for each
     * session: its <code>id</code>, the name of its <code>user</code> (empty when no user logged
     * in), and its <code>creation-time</code> and <code>last-accessed-time</code> (epoch
     * milliseconds). A session that ended meanwhile is left out.
     *
     * @return the sessions as XML
     */
    public Element toNode() {
        final DocParser parser = Utils.locate(DocParser.class);
        // Uses the DocParser the service locator holds when there is one, else a new JAXPParser,
        // so toNode still works when no locator is set.
        final Document document = (parser != null ? parser : new JAXPParser()).newDocument();
        final Element root = document.createElementNS(OutputUtils.EF_NS, "ef:user-sessions");
        document.appendChild(root);
        for (final HttpSession session : sessions) {
            final Element element = document.createElementNS(OutputUtils.EF_NS, "ef:user-session");
            try {
                // On an invalidated session the first session call throws IllegalStateException,
                // which skips that session; the element already created is then never appended to
                // the root.
                final User user = (User) session.getAttribute(User.USER_ID);
                element.setAttribute("id", session.getId());
                element.setAttribute("user", user == null ? "" : user.getUsername());
                element.setAttribute("creation-time", String.valueOf(session.getCreationTime()));
                element.setAttribute("last-accessed-time", String.valueOf(session.getLastAccessedTime()));
            } catch (final IllegalStateException ise) {
                // invalidated since it was listed
                continue;
            }
            root.appendChild(element);
        }
        return root;
    }
}
