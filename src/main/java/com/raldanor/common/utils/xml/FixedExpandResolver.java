/*
 * Resolves XSLT URI references and accepts only those that land inside jar URLs. resolve first
 * expands the href with Utils.expand. It then takes the href itself if it is a jar URL, or
 * resolves it against a base that is a jar URL, and rejects anything else with a
 * TransformerException. The resolved URL's external form becomes the system id of a StreamSource.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.license.NoSuchLicenseException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class FixedExpandResolver implements URIResolver {
    
    private static final String JAR = "jar";
    
    final static TransformerException NO_SUCH_LICENSE_EXCEPTION = 
        new TransformerException(new NoSuchLicenseException(
                "This RaldaNor version supports only layout from Jar files signed by ExampleCorp." ));
    
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    private boolean isJarUrl(String href) {
        boolean isJar = false;

        // URL parsing is tried only when a colon appears at index 2 or later. A one-letter prefix
        // such as "C:\x.xsl" (colon at index 1) is never treated as a jar URL.
        if (href.indexOf(":") > 1) {
            try {
                URL url = new URL(href);
                String protocol = url.getProtocol();
                if (getLog().isDebugEnabled()) {
                    getLog().debug("protocol (" + protocol + ")");
                }
                isJar = JAR.equals(protocol);
            } catch (MalformedURLException e) {
                // A malformed URL is logged and reported as not being a jar URL, rather than
                // failing.
                getLog().warn("wrong URL format", e);
            }
        }

        return isJar;
    }

    @Override
    public Source resolve(String href, String base)
            throws TransformerException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("href (" + href + "), base (" + base + ")");

        }

        if (href == null) {
            // Returning null is the URIResolver way of leaving resolution to the processor.
            return null;
        }
        
        // Expansion happens before the jar check, so the expanded text is what must be a jar URL.
        String expandedHref = Utils.expand(href);
        
        if (!href.equals(expandedHref) && getLog().isDebugEnabled()) {
            getLog().debug("href expanded to (" + expandedHref + ")");
        }
        
        href = expandedHref;
        
        URL url = null;
        if (isJarUrl(href)) {
            /*
             * URI resolver should try to validate jar type when resolving the
             * absolute path
             */
            url = buildURL(href);
        } else if (base != null && isJarUrl(base)) {
            // A relative href is resolved against the jar base. For example, base
            // "jar:file:/a.jar!/x/main.xsl" and href "inc.xsl" give "jar:file:/a.jar!/x/inc.xsl".
            url = buildURL(buildURL(base), href);
        } else {
            // Reached when neither the href nor a non-null base is a jar URL.
            throw new TransformerException("href (" + href + ") base ("
                    + base + ") not supported");
        }
        String systemID = url.toExternalForm();

        if (getLog().isDebugEnabled()) {
            getLog().debug("returning systemID (" + systemID + ")");
        }
        
        return new StreamSource(systemID);
    }

    /**
     * Wraps MalformedURLException so callers only deal with TransformerException.
     */
    private URL buildURL(String spec) throws TransformerException {
        try {
            return new URL(spec);
        } catch (MalformedURLException mfue) {
            throw new TransformerException("spec (" + spec + ") is not a well formed URL", 
                    mfue);
        }
    }
    
    private URL buildURL(URL context, String spec) throws TransformerException {
        try {
            return new URL(context, spec);
        } catch (MalformedURLException mfue) {
            throw new TransformerException("spec (" + spec + ") is not a valid extension for URL (" +
                    context.toExternalForm() + ")", 
                    mfue);
        }
    }
}
