/*
 * URIResolver that expands ${NAME} properties in an href, then returns a StreamSource on the
 * resolved system id. An href that is already a URL is used as it is. Otherwise a URL base is
 * joined with java.net.URL, and any other base, or none, goes to SystemIDResolver; toURL decides
 * what counts as a URL.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.utils.SystemIDResolver;

/**
 * Resolves hrefs from any location: ${NAME} properties are expanded first, then the href is
 * taken as it is when it is a URL, or made absolute against its base (a URL, a file path, or the
 * working directory when there is none).
 */
public class DefaultExpandResolver implements URIResolver {

    /**
     * Fetched on each call from LogFactory, so the current logger manager applies.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    public Source resolve(final String href, final String base) throws TransformerException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("href (" + href + "), base (" + base + ")");
        }

        // Returning null lets the XSLT processor fall back to its default resolution.
        if (href == null) {
            return null;
        }

        // Expanding before the URL test lets '${EF_ROOT}/xsl/a.xsl' be judged as the path it
        // becomes.
        final String expandedHref = Utils.expand(href);
        final String systemID;

        // An absolute URL href wins over any base.
        if (toURL(expandedHref) != null) {
            systemID = expandedHref;
        } else if (base != null && toURL(base) != null) {
            // java.net.URL also resolves against jar: bases, which SystemIDResolver does not.
            try {
                // Example: href 'common.xsl' with base 'jar:file:/lib/x.jar!/xsl/main.xsl' gives
                // 'jar:file:/lib/x.jar!/xsl/common.xsl'.
                systemID = new URL(toURL(base), expandedHref).toExternalForm();
            } catch (final MalformedURLException mfue) {
                throw new TransformerException("href (" + expandedHref + ") base (" + base
                        + ") is not a valid URL", mfue);
            }
        } else {
            // Reached for a file path base or a null base.
            systemID = SystemIDResolver.getAbsoluteURI(expandedHref, base);
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("returning systemID (" + systemID + ")");
        }
        return new StreamSource(systemID);
    }

    /**
     * @return the URL, or null when the text is not one; "C:/x.xsl" (colon at index 1) is a path
     */
    private URL toURL(final String spec) {
        // The colon must come after index 1: 'C:/x.xsl' has it at 1 and stays a path,
        // 'file:/x.xsl' has it at 4 and is parsed, and text with no colon gives -1. A scheme that
        // java.net.URL cannot handle also yields null.
        if (spec.indexOf(':') > 1) {
            try {
                return new URL(spec);
            } catch (final MalformedURLException e) {
                return null;
            }
        }
        return null;
    }
}
