/*
 * Checks a DOM result returned by RaldaNor for error, login and output elements and turns what it
 * finds into exceptions. Every check resolves the owning document, or the node itself if it is a
 * Document, and searches that whole document by tag name. Only the first matching element counts,
 * wherever the given node sits in the tree. isAuthenticated looks for errors before login markers,
 * and the exit-code check reads the first output element. All methods are static and share no
 * state; the log is looked up again on each call.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.OutputUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class to read result nodes coming from RaldaNor
 *
 */
final class ResultReader {

    private ResultReader() {
    }

    private static final String EF_OUTPUT = "ef:output";
    private static final String EF_ERROR = "ef:error";
    private static final String EF_LOGIN = "ef:login";

    /**
     * A null node is rejected at once. Errors are checked before login markers, so a document
     * carrying both reports the error. An authentication error becomes InvalidCredentials, and any
     * other error becomes an internal exception carrying the serialized error document.
     */
    static void isAuthenticated(Node node, Credentials[] credentials) throws RaldaNorInternalException, InvalidCredentials {
        if (node == null) {
            throw new RaldaNorInternalException("RaldaNor returned a null XML Document");
        }

        RaldaNorError efError = parseErrors(node);

        if (efError != null) {
            if (efError.isAuthenticationError()) {
                throw new InvalidCredentials(efError.message(), credentials);
            } else {
                throw new RaldaNorInternalException(efError.title() + ":" + efError.message(), WSUtils.documentToString(efError.document()));
            }
        }

        // Reached only when no error element exists. A login element alone is still treated as
        // missing credentials.
        if (containsLoginInformation(node)) {
            throw new InvalidCredentials("Login is required", credentials);
        }
    }

    private static boolean containsLoginInformation(Node node) throws RaldaNorInternalException {
        // A Document is its own document: getOwnerDocument returns null for it.
        Document document = ownerDocument(node);
        if (document != null) {
            NodeList logins = document.getElementsByTagName(EF_LOGIN);

            if (logins.getLength() > 0) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Login element: \n" + WSUtils.nodeToString(logins.item(0)));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a null node or a document with no error element. Otherwise only the first
     * error element is wrapped.
     */
    private static RaldaNorError parseErrors(Node node) throws RaldaNorInternalException {
        if (node != null) {
            NodeList errors = ownerDocument(node).getElementsByTagName(EF_ERROR);

            if (errors.getLength() > 0) {
                Node error = errors.item(0);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Error element: \n" + WSUtils.nodeToString(error));
                }
                return new RaldaNorError((Element)error);
            }
        }
        return null;
    }

    /**
     * Uses the same error lookup as isAuthenticated but does not single out authentication errors:
     * every error becomes an internal exception.
     */
    static void throwEFInternalExceptionIfNeeded(Node node) throws RaldaNorInternalException {
        RaldaNorError efError = parseErrors(node);

        if (efError != null) {
            throw new RaldaNorInternalException(efError.title() + ":" + efError.message(), WSUtils.documentToString(efError.document()));
        }
    }

    /**
     * A null node, or a document without an output element, passes silently. Exit code 0 passes,
     * -1 and 1 get fixed messages, and any other code, for example 2, gives "Application exit code
     * '2' is not zero".
     */
    static void throwEFInternalExceptionIfOutputExitCodeIsNotZero(Node node) throws RaldaNorInternalException {
        if (node != null) {
            NodeList outputs = ownerDocument(node).getElementsByTagName(EF_OUTPUT);

            if (outputs.getLength() > 0) {
                Node output = outputs.item(0);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Output element: \n" + WSUtils.nodeToString(output));
                }
                int exitCode = OutputUtils.decodeExitCode(output);
                switch(exitCode) {
                    case -1 :
                        throw new RaldaNorInternalException("Not logged in", WSUtils.nodeToString(output));
                    case 1 :
                        throw new RaldaNorInternalException("Internal Server Error", WSUtils.nodeToString(output));
                    case 0 :
                        break;
                    default:
                        throw new RaldaNorInternalException(String.format("Application exit code '%d' is not zero", exitCode), WSUtils.nodeToString(output));
                }
            }
        }
    }

    /**
     * Needed because the callers may pass either a whole Document or a node inside one.
     */
    private static Document ownerDocument(Node node) {
        return (node instanceof Document) ? (Document) node : node.getOwnerDocument();
    }

    /**
     * Fetched on every call rather than kept in a field.
     */
    private static Log getLog() {
        return LogFactory.getLog(ResultReader.class);
    }

}
