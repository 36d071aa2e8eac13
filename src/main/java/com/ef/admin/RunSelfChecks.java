/*
 * Runs the admin self-check service as the user the JVM runs under and hands back its result,
 * either as an XML element or as plain text. Both run and runText build a one-entry parameter map
 * whose _actionid picks the output form, then call executeAsUser with the descriptor path and
 * service URI constants. Any exception is logged through getLog and turned into an error result
 * instead of being thrown. run wraps failures in an EFError element, while runText returns plain
 * strings.
 */
package com.ef.admin;

import com.ef.AbstractScriptlet;
import com.ef.EFError;
import com.ef.XMLUtils;
import com.ef.statistics.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This scriptlet invokes checks.hidden.
 */
public class RunSelfChecks extends AbstractScriptlet {
    /**
     * The ${EF_ROOT} placeholder is passed to executeAsUser as is; this class does not expand it.
     */
    static final String ADMIN_SDF =  "${EF_ROOT}/plugins/admin/WEBAPP/com.raldanor.admin.xml";

    static final String SELF_CHECKS_URI = "//com.raldanor.admin/checks.hidden";
    /**
     * Sent as _actionid: run uses "submit" to get an XML result, and runText uses "submittext" to
     * get text.
     */
    static final String SELF_CHECKS_ACTION_XML = "submit";
    static final String SELF_CHECKS_ACTION_TEXT = "submittext";
    
    /**
     * Builds a new RunSelfChecks scriptlet.
     *
     * @param raldanor the {@link ScriptletEnvironment} to use
     */
    public RunSelfChecks(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Executes the check service
     *
     * @return an {@link Element} containing the result
     */
    @Override
    public final Element run() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("_actionid", SELF_CHECKS_ACTION_XML);

        Element result = null;
        try {
            // The cast assumes the service returns an Element; a ClassCastException is caught
            // below and becomes an EFError.
            result = (Element) raldanor().executeAsUser(System.getProperty("user.name"),
                    ADMIN_SDF, SELF_CHECKS_URI, parameters);

        } catch (Exception t) {
            final String msg = String.format("Error executing service (%s)",
                    SELF_CHECKS_URI);
            getLog().error(msg, t);
            result =  new EFError("Admin Portal Error", String.format("Error executing service (%s): %s", SELF_CHECKS_URI, t.getMessage())).toElement(); 
        }
        return result;
    }

    /**
     * Executes the check service
     *
     * @return the text output of the checks, or an error message
     */
    public final String runText() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("_actionid", SELF_CHECKS_ACTION_TEXT);

        String result = null;
        try {
            final Element out = (Element) raldanor().executeAsUser(System.getProperty("user.name"),
                    ADMIN_SDF, SELF_CHECKS_URI, parameters);
            // Only an ef:output root counts as success; any other root is read as a failure, and
            // its first ef:error element is serialized for the log.
            if ("ef:output".equals(out.getNodeName())) {
                result = out.getTextContent();                
            } else {
                String error = XMLUtils.nodeToString(out.getElementsByTagName("ef:error").item(0));
                getLog().error(String.format("Error executing service (%s): %s", SELF_CHECKS_URI, error));
                // The caller gets a generic message here, and the error detail goes only to the
                // log.
                result =  String.format("Error executing service (%s)", SELF_CHECKS_URI); 
            }
        } catch (Exception t) {
            final String msg = String.format("Error executing service (%s)",
                    SELF_CHECKS_URI);
            getLog().error(msg, t);
            // Unlike the non-output branch, this returned text includes the exception message.
            result =  String.format("Error executing service (%s): %s", SELF_CHECKS_URI, t.getMessage());
        }
        return result;
    }

    /**
     * Returns the plugin log
     * @return the {@link Log}.
     */
    protected final Log getLog() {
        return raldanor().getLog(Utils.getPluginName());
    }    
}
