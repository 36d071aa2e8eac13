package com.raldanor.common.strategy;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.Service;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * How an agent executes a service, chosen by the kind of service:
 * <ul>
 * <li>a local {@link AuthorizationService} authenticates through its own
 * {@link AuthorizationService#execute()};</li>
 * <li>any other service runs its script, the <code>COMMAND</code> property, with
 * <code>/bin/sh</code> and the service's environment, as the agent's own user; the service reads
 * back the script's output and exit code.</li>
 * </ul>
 */
public class ServiceStrategy {

    /** The shell running the scripts. */
    private static final String SHELL = "/bin/sh";

    /** The installed strategies, as listed by {@link #toString()}. */
    private static final String INSTALLED = "local authorization, script (" + SHELL + ")";

    private final String name;

    /**
     * @param name the name of the agent using the strategy
     */
    ServiceStrategy(final String name) {
        this.name = name;
    }

    /**
     * Executes the service.
     *
     * @param service the service to execute
     * @param impersonate <code>true</code> to run the script as the service's user (EF_USER) rather
     *            than as the agent's own user; the agent never runs as another user, so this is
     *            refused
     * @return the executed service
     * @throws ServiceExecuteException when the service cannot be executed
     */
    public Service execute(final Service service, final boolean impersonate) throws ServiceExecuteException {
        if ((service instanceof AuthorizationService) && ((AuthorizationService) service).isLocal()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(name + ": local authorization (" + service.URI() + ")");
            }
            return ((AuthorizationService) service).execute();
        }
        if (service instanceof BaseService) {
            if (impersonate) {
                throw new ServiceExecuteException("(" + service.URI() + ") cannot run as user ("
                        + service.getProperty("EF_USER") + "): scripts run as the agent's user");
            }
            runScript((BaseService) service);
            return service;
        }
        throw new ServiceExecuteException("no strategy to execute (" + service.URI() + ")");
    }

    private void runScript(final BaseService service) throws ServiceExecuteException {
        final String command = service.getProperty("COMMAND");
        if (Utils.isVoid(command)) {
            throw new ServiceExecuteException("no COMMAND to run for (" + service.URI() + ")");
        }
        // The unique id line on both streams marks where the script proper starts.
        final String script = "echo \"$unique_id\"; echo \"$unique_id\" >&2\n" + command;
        final ProcessBuilder builder = new ProcessBuilder(SHELL, "-c", script);
        final Map<String, String> environment = builder.environment();
        environment.putAll(service.getEnvironment());
        environment.remove("COMMAND");
        // The script runs in the spooler of its run, where the files it writes are kept.
        final String spooler = service.getProperty("EF_SPOOLER");
        if (!Utils.isVoid(spooler) && new File(spooler).isDirectory()) {
            builder.directory(new File(spooler));
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug(name + ": running (" + service.URI() + ") command (" + command + ")");
        }
        final Process process;
        try {
            process = builder.start();
        } catch (final IOException ioe) {
            throw new ServiceExecuteException("unable to run (" + service.URI() + ")", ioe);
        }
        service.update(process);
    }

    /**
     * @return the installed strategies
     */
    @Override
    public String toString() {
        return INSTALLED;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
