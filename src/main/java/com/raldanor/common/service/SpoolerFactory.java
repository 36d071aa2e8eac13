package com.raldanor.common.service;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Makes spoolers from repository files.
 */
public interface SpoolerFactory {

    /**
     * @param in a stream positioned on what {@link Spooler#save(java.io.ObjectOutputStream)} wrote
     * @return the spooler read
     * @throws IOException on a read error
     * @throws ClassNotFoundException when a class in the stream is unknown
     */
    Spooler create(ObjectInputStream in) throws IOException, ClassNotFoundException;
}
