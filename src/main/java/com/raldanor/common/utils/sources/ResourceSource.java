package com.raldanor.common.utils.sources;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL based implementation of Source, which caches the timestamp for performance
 *
 */
public class ResourceSource extends AbstractSource {
    
    private final URL itsResource;

    /**
     * Constructs a ResourceSource from a URL
     *
     * @param resource URL to monitor
     * @throws SourceCreateException if the resource is invalid
     */
    public ResourceSource(URL resource) throws SourceCreateException {
    
        // Fails early: the URL must be openable, and its last-modified time is recorded at
        // creation.
        if (resource == null) {
            throw new IllegalArgumentException("URL resource is null");
        }
        
        itsResource = resource;
        try {
            URLConnection connection = itsResource.openConnection();
            // The stream is opened only to test the URL and closed right away.
            InputStream is = connection.getInputStream();
            is.close();
            // URLConnection reports 0 when the last-modified time is unknown.
            setLastModified(connection.getLastModified());
        } catch (IOException ioe) {
            throw new SourceCreateException("Unable to open I/O connection to URL (" + itsResource + ")", ioe);
        }
    }

    /**
     * Constructs a ResourceSource from an Resource URI
     *
     * @param resource URL to monitor
     * @throws SourceCreateException if the resource is invalid
     */
    public ResourceSource(String resource) throws SourceCreateException {
        this(getResource(resource));
    }

    /** {@inheritDoc} */
    public String toString() {
        return "ResourceSource[" + itsResource + "]";
    }

    /** {@inheritDoc} */
    public InputStream getInputStream() throws IOException {
        return itsResource.openStream();
    }

    @Override
    protected long getCurrentModified() {

        URLConnection connection = null;
        Long lastModified = null;

        try {
            connection = itsResource.openConnection();
            lastModified = connection.getLastModified();
        } catch (IOException ioe) {

            // ignore... we fall back to lastModified()
        } finally {

            if (connection != null) {
                try {
                    connection.getInputStream().close();
                } catch (Exception e) {
                    // ignore...
                }
            }
        }

        return lastModified != null ? lastModified : lastModified();
    }

    protected static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            // no context class loader: fall back to the loader of this class
            loader = ResourceSource.class.getClassLoader();
        }
        return loader;
    }

    /**
     * The lookup uses the class path first, so a name that is both a resource there and a valid
     * URL resolves to the class path one. A URL is parsed only when no resource exists.
     */
    protected static URL getResource(String resource) throws SourceCreateException {
        if (resource == null) {
            throw new IllegalArgumentException("Input Resource is null");
        }
        URL returnURL = getClassLoader().getResource(resource);
        if (returnURL == null) {
            try {
                returnURL = new URL(resource);
            } catch (MalformedURLException mue) {
                throw new SourceCreateException("The resource (" + resource + ") is not valid", mue);
            }
        }
        return returnURL;
    }

    @Override
    protected String resourceName() {
        return itsResource.toExternalForm();
    }

}
