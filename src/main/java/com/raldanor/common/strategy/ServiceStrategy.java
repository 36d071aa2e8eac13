/*
 * Runs a service inside an agent, picking the way from the service's runtime type. The checks go
 * in a fixed order: local authorization first, then the impersonation refusal, then scriptlet
 * before plain script; any other type is refused. Scripts and scriptlets both end by handing the
 * service an output whose first line is the run's unique id, so the service reads both the same
 * way.
 */
package com.raldanor.common.strategy;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.io.AgentProcess;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.scriptlet.DefaultScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.services.ScriptletService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 * How an agent executes a service, chosen by the kind of service:
 * <ul>
 * <li>a local {@link AuthorizationService} authenticates through its own
 * {@link AuthorizationService#execute()};</li>
 * <li>a {@link ScriptletService} calls its scriptlet in the agent's JVM: the
 * <code>com.ef.AbstractScriptlet</code> subclass is made with a {@link ScriptletEnvironment} and
 * the method the SDF names is called; its result, an element (written as XML) or a text, is read
 * back by the service as a script's output;</li>
 * <li>any other service runs its script, the <code>COMMAND</code> property, with
 * <code>/bin/sh</code> and the service's environment, as the agent's own user; the service reads
 * back the script's output and exit code.</li>
 * </ul>
 */
public class ServiceStrategy {

    /** The shell running the scripts. */
    private static final String SHELL = "/bin/sh";

    /** The installed strategies, as listed by {@link #toString()}. */
    private static final String INSTALLED = "local authorization, scriptlet, script (" + SHELL + ")";

    /**
     * Used only as the prefix of debug log lines.
     */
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
        // Checked before BaseService, so a local authorization service is never refused for
        // impersonation and never run as a script.
        if ((service instanceof AuthorizationService) && ((AuthorizationService) service).isLocal()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(name + ": local authorization (" + service.URI() + ")");
            }
            return ((AuthorizationService) service).execute();
        }
        if (service instanceof BaseService) {
            // Refused before the scriptlet-or-script choice, so both paths fail the same way when
            // impersonate is true.
            if (impersonate) {
                throw new ServiceExecuteException("(" + service.URI() + ") cannot run as user ("
                        + service.getProperty("EF_USER") + "): scripts run as the agent's user");
            }
            if (service instanceof ScriptletService) {
                runScriptlet((ScriptletService) service);
            } else {
                runScript((BaseService) service);
            }
            return service;
        }
        // Reached by any service that is neither a local authorization service nor a BaseService.
        throw new ServiceExecuteException("no strategy to execute (" + service.URI() + ")");
    }

    private void runScript(final BaseService service) throws ServiceExecuteException {
        final String command = service.getProperty("COMMAND");
        if (Utils.isVoid(command)) {
            throw new ServiceExecuteException("no COMMAND to run for (" + service.URI() + ")");
        }
        // The unique id line on both streams marks where the script proper starts.
        final String script = "echo \"$unique_id\"; echo \"$unique_id\" >&2\n" + command;
        // sh -c runs the whole text, so the command may hold several lines, pipes or redirections.
        final ProcessBuilder builder = new ProcessBuilder(SHELL, "-c", script);
        // ProcessBuilder's environment starts as a copy of the agent JVM's own; the service's
        // entries overwrite variables of the same name.
        final Map<String, String> environment = builder.environment();
        environment.putAll(service.getEnvironment());
        // The command already travels as the -c argument, so it is dropped from the variables the
        // script sees.
        environment.remove("COMMAND");
        // The script runs in the spooler of its run, where the files it writes are kept.
        final String spooler = service.getProperty("EF_SPOOLER");
        // Without EF_SPOOLER, or when it names no directory, the process inherits the agent's
        // current working directory.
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
        // There is no wait here: the process is handed to the service right after it started.
        service.update(process);
    }

    private void runScriptlet(final ScriptletService service) throws ServiceExecuteException {
        final String scriptlet = service.getScriptletClass() + "." + service.getScriptletMethod();
        if (getLog().isDebugEnabled()) {
            getLog().debug(name + ": running (" + service.URI() + ") scriptlet (" + scriptlet + ")");
        }
        final Object result;
        try {
            // The class needs a public constructor taking a ScriptletEnvironment, and getMethod
            // finds only a public method with no parameters, inherited ones included.
            final Object instance = Class.forName(service.getScriptletClass())
                    .getConstructor(ScriptletEnvironment.class)
                    .newInstance(new DefaultScriptletEnvironment(service));
            result = instance.getClass().getMethod(service.getScriptletMethod()).invoke(instance);
        } catch (final InvocationTargetException ite) {
            throw new ServiceExecuteException("scriptlet (" + scriptlet + ") of (" + service.URI() + ") failed: "
                    + ite.getCause(), ite.getCause());
        } catch (final ReflectiveOperationException roe) {
            throw new ServiceExecuteException("unable to run scriptlet (" + scriptlet + ") of (" + service.URI()
                    + ")", roe);
        }
        final String text;
        // An element result becomes XML text, null becomes an empty output and anything else its
        // toString; a result of 42 gives 42.
        if (result instanceof Node) {
            text = toXml((Node) result);
        } else {
            text = (result == null) ? "" : result.toString();
        }
        // The unique id line marks, as for a script, where the output proper starts.
        service.update(new AgentProcess(service.getUniqueID() + "\n" + text, 0));
    }

    private static String toXml(final Node node) throws ServiceExecuteException {
        try {
            return XMLUtils.toString(node, true);
        } catch (final TransformerException te) {
            throw new ServiceExecuteException("unable to write the scriptlet's result", te);
        }
    }

    /**
     * @return the installed strategies
     */
    @Override
    public String toString() {
        // Gives the same fixed list for every agent; the name is not part of it.
        return INSTALLED;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
