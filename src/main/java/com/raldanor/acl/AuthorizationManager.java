package com.raldanor.acl;

import org.w3c.dom.Document;

/**
 * Applies the access control lists of a service definition to a user.
 */
public interface AuthorizationManager {

    /**
     * Removes from the document what the user may not see.
     *
     * @param document a service definition (or its discovery document) with its ACLs
     * @param user the user name
     * @param pluginRoot the root of the plugin holding the SDF, or null
     * @return the document, holding only the services the user may see
     */
    Document applyACL(Document document, String user, String pluginRoot);
}
