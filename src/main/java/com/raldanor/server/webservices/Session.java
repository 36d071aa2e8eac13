/*
 * An immutable pair of session id and upload URL, created only inside this package and
 * serializable.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * A web-service session: the id clients pass to every later call and the URL to which they upload
 * the files of their service runs.
 */
public class Session implements Serializable {

    private static final long serialVersionUID = 4013623957812064613L;

    private final String id;
    private final String uploadURL;

    Session(String id, String uploadURL) {
        this.id = id;
        this.uploadURL = uploadURL;
    }

    public String getId() {
        return this.id;
    }

    public String getUploadURL() {
        return this.uploadURL;
    }
}
