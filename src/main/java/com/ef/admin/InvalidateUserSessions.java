package com.ef.admin;

import com.ef.AbstractScriptlet;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.statistics.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.w3c.dom.Element;

/**
 * This is a scriptlet to invalidate user sessions from a client-side call.
 * It returns an {@code EFSuccess} XML object
 */
public class InvalidateUserSessions extends AbstractScriptlet {
    
    /**
     * Constructor.
     * 
     * @param ef
     *            the environment to interact with EF
     */
    public InvalidateUserSessions(final ScriptletEnvironment ef) {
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
        
        String ids = getProperty("sessionIds");
        // The property holds one session id per line. Trimming also drops a trailing "\r" left on
        // each id by CRLF input.
        for(String id: ids.split("\n")) {
            // Blank lines, including the one after a final newline, are skipped so no empty id
            // reaches invalidateSession.
            if(!EfUtils.isVoid(id.trim())) {
                raldanor.invalidateSession(id.trim());
            }
        }

        // Success is reported whatever the input held, even when no id was invalidated.
        return new EFSuccess("User's sessions have been successfully invalidated.").toElement();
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
