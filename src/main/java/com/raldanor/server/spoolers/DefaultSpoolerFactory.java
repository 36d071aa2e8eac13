/*
 * Turns an open repository-file stream into a SpoolerImpl. The repository directory fixed at
 * construction is handed to every spooler it reads; the spooler keeps nothing of it, so null works
 * as well.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads {@link SpoolerImpl}s from repository files.
 */
public class DefaultSpoolerFactory implements SpoolerFactory {

    private final File repositoryDir;

    /**
     * @param repositoryDir the repository directory the spoolers are read from (the container
     *            gives its repository directory), or null outside a repository (the tools)
     */
    public DefaultSpoolerFactory(final File repositoryDir) {
        this.repositoryDir = repositoryDir;
    }

    @Override
    public Spooler create(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        return new SpoolerImpl(repositoryDir, in);
    }
}
