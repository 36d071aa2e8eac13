package com.ef.admin;

import com.ef.AbstractScriptlet;
import com.ef.EFError;
import com.ef.statistics.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This is a scriptlet to access user sessions from a client-side call. It returns the user sessions as an XML element
 */
public class ListUserSessionsData extends AbstractScriptlet {

    /**
     * Constructor.
     * 
     * @param ef
     *            the environment to interact with EF
     */
    public ListUserSessionsData(final ScriptletEnvironment ef) {
        super(ef);
    }

    /**
     * Executes the scriptlet
     * 
     * @see com.ef.AbstractScriptlet#run()
     */
    @Override
    public final Element run() {

        /*
         * First. Get the raldanor object
         */
        final ScriptletEnvironment raldanor = raldanor();
        
        Element result = null;
        // Only DOMException is caught here. Any other exception from getSessions or toNode reaches
        // the caller.
        try {
            result = raldanor.getSessions().toNode();
        } catch (DOMException ex) {
            getLog().error("Error retrieving user sessions XML", ex);
            // On failure the caller still gets an element, an EFError in place of the sessions
            // XML. Callers must check the element to tell the two apart.
            result = new EFError("Admin Portal Error", "Error retrieving user sessions XML: "  + ex.getMessage()).toElement();
        }
        return result;
    }

    /**
     * Returns the logger instance.
     * 
     * @return The logger
     */
    @Override
    protected final Log getLog() {
        return raldanor().getLog(Utils.getPluginName());
    }

}
