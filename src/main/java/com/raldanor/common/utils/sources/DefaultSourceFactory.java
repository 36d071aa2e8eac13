/*
 * Turns a system id into a Source, or returns null when Utils.isVoid reports the id void. An id
 * that parses as a URL is routed by its protocol. For file it builds a FileSource on the
 * percent-decoded path, for sdftree a SdfTreeSource on that directory, and for any other protocol
 * a ResourceSource on the whole id. An id that is not a URL, such as "conf/app.xml", becomes a
 * FileSource if that path exists and a ResourceSource otherwise.
 */
package com.raldanor.common.utils.sources;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DefaultSourceFactory implements SourceFactory, Serializable {
    private static final long serialVersionUID = 5207911235901279094L;

    public Source create(String systemID) throws SourceCreateException {
        if (Utils.isVoid(systemID)) {
            return null;
        }
        Source result;

        try {
            URL url = new URL(systemID);
            String protocol = url.getProtocol();
            String path;

            try {
                // The URL path is percent-encoded in UTF-8, e.g. "/a%20b.xml" must become "/a b.xml"
                // before it can name a file; a '+' stays a '+'.
                path = URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new RuntimeException("UnsupportedEncodingException", e);
            }

            switch (protocol) {
                case "file":
                    result = createFileSource(new File(path));
                    break;
                case "sdftree":
                    result = new SdfTreeSource(new File(path));
                    break;
                default:
                    result = new ResourceSource(systemID);
                    break;
            }
        } catch (MalformedURLException e) {
            File file = new File(systemID);

            if (file.exists()) {
                result = createFileSource(file);
            } else {
                result = new ResourceSource(systemID);
            }
        }

        return result;
    }

    /**
     * Subclasses can override this to build another kind of FileSource; both the URL route and the
     * plain-path route go through it.
     */
    protected FileSource createFileSource(File file) throws SourceCreateException {
        return new FileSource(file);
    }
}
