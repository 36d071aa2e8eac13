package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.rmi.ssl.SslRMIClientSocketFactory;
import com.raldanor.common.rmi.ssl.SslRMIServerSocketFactory;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;
import java.io.FileFilter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.util.Date;

/**
 *
 * Starts the RaldaNor Agent to provide RaldaNor Services on top of
 * the end user operative system. By default, the RaldaNor Agent binds to
 * a default port (1099). It is possible to specify a different
 * value for the port using the Java system properties.
 *
 * ef.agent.port port to bind the RaldaNor Agent.
 *
 * The RaldaNor Agent enforces a security manager, named
 * <code>RMISecurityManager</code>. Logging is configured from
 * <code>log.agent.xconf</code>; if that fails, console logging is used.
 *
 */
public final class AgentServer {
    /** Verbose system property. */
    private static final String EF_VERBOSE = "ef.verbose";

    /** Agent Port system property. */
    private static final String AGENT_PORT = "ef.agent.port";

    /** Agent internal log facility. */
    private Log log;

    /** The name of the host on which to bind the RaldaNor Agent. */
    private String host;

    /** The port on which to bind the RaldaNor Agent. */
    private int port;

    /** Private constructor to inhibit external instantiation. */
    private AgentServer() { }

    /**
     * Binds the Remote object to the RMI Registry.
     * 
     * @param name the name to bind.
     * @param remote the remote object to bind.
     * @return <code>true</code> on success, <code>false</code> otherwise.
     */
    private boolean bind(final String name, final Remote remote) {
        // Any failure creating the registry or binding, including AlreadyBoundException for a name
        // already in use, is logged and reported as false rather than thrown.
        try {
            Registry registry = createRegistry();
            if (registry == null) {
                // a registry already listens on the port
                registry = LocateRegistry.getRegistry(null, this.port,
                        AgentUtils.useSSL() ? new SslRMIClientSocketFactory() : null);
            }
            registry.bind(name, remote);
            if (log.isDebugEnabled()) {
                log.debug("name (" + name + ") == remote (" + remote + ")");
            }
            return true;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("unable to bind Remote Agent", e);
            }
            return false;
        }
    }

    /**
     * Creates the RMI Registry.
     *
     * @return the just created RMI Registry, or <code>null</code>.
     */
    private Registry createRegistry() {
        Registry registry = null;
        // install the default agent security manager
        installSecurityManager();
        // try to create a registry on port
        try {
            // When AgentUtils.useSSL() holds, the registry is created with the SSL socket
            // factories; otherwise it uses plain sockets on the same port.
            if (AgentUtils.useSSL()) {
                registry = LocateRegistry.createRegistry(this.port,
                        new SslRMIClientSocketFactory(),
                        new SslRMIServerSocketFactory(true));
                
            } else {
                registry = LocateRegistry.createRegistry(this.port);
            }
            if (log.isDebugEnabled()) {
                log.debug("RMI Registry created on port( " + this.port + ")");
            }
        } catch (RemoteException re) {
            // A RemoteException with no detail, or caused by a BindException, is taken as a
            // registry already listening on this port, and null is returned. Any other cause stops
            // the process with code 1.
            if (((re.detail == null) || (re.detail instanceof BindException))) {
                // bind exception is not specified
                // so this is an existing registry
                if (log.isInfoEnabled()) {
                    log.info("using existing RMI Registry on port (" + this.port + ")");
                }
            } else {
                // fatal
                // remote not bind exception
                if (log.isFatalErrorEnabled()) {
                    log.fatalError("problems creating RMI Registry", re);
                }
                exit(1);
            }
        }

        return registry;
    }

    /**
     * Installs the security manager for the <code>Agent</code>.
     */
    private void installSecurityManager() {
        // An existing security manager is kept. RMI loads classes from the codebase only while a
        // security manager is installed.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new RMISecurityManager());
        }
    }

    /**
     * Initializes the process.
     */
    private void init() {
        // this is my host on which to bind the service
        this.host = getHostName();

        // Without a host the agent has no address to advertise, so startup stops. Otherwise the
        // host is put in java.rmi.server.hostname so exported stubs carry it.
        if (this.host == null) {
            if (log.isFatalErrorEnabled()) {
                log.fatalError("unable to find this machine's host");
            }
            System.err.println("Unable to find this machine's host");
            exit(1);
        } else {
            // this sets the ip
            System.setProperty("java.rmi.server.hostname", this.host);
        }
        // this is the port on which to bind the service
        this.port = getIntProperty(AGENT_PORT, Registry.REGISTRY_PORT);
    }

    /**
     * Returns the integer property specified by the given key.
     *
     * @param key   the key.
     * @param defaultValue the default value.
     *
     * @return the integer property specified by the given key.
     */
    private int getIntProperty(final String key, final int defaultValue) {
        // A missing or non-numeric value falls back to the default, e.g. "abc" gives 1099. No
        // range check is made, so a negative number passes through.
        final String value = Utils.getProperty(key);
        try {
            if (value == null) {
                return defaultValue;
            } else {
                return Integer.parseInt(value);
            }
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the name of the current machine.
     *
     * @return the name of the current machine.
     */
    private String getHostName() {
        // An explicit java.rmi.server.hostname wins. Otherwise the local IP address in text form
        // is used, not a host name.
        String hostname = Utils.getProperty("java.rmi.server.hostname");
        if (hostname == null) {
            try {
                // ask to DNS
                hostname = InetAddress.getLocalHost().getHostAddress();
                if (log.isDebugEnabled()) {
                    log.debug("found host (" + hostname + ")");
                }
            } catch (UnknownHostException uhe) {
                // no hostname
                return null;
            }
        }
        return hostname;
    }

    /**
     * Tries to fix the RMI Codebase using the local configuration.
     */
    private void fixCodebase() {
        // Builds a space-separated list of file URLs, one per jar, e.g. a.jar and b.jar give
        // "file:<EF_ROOT>/agent/a.jar file:<EF_ROOT>/agent/b.jar". Order follows listFiles. Only
        // an unlistable directory exits; an empty one yields an empty codebase.
        final File[] libs = getAgentLibraryJars();
        if (libs != null) {
            final StringBuilder sb = new StringBuilder();
            final String prefix = Utils.expand("file:${EF_ROOT}/agent/");
            String toAppend = "";
            for (int i = 0; i < libs.length; i++) {
                sb.append(toAppend).append(prefix).append(libs[i].getName());
                toAppend = " ";
            }
            System.setProperty("java.rmi.server.codebase", sb.toString());
        } else {
            System.err.println("Unable to find agent.jar!");
            exit(1);
        }
    }

    /**
     * Returns the jar files in the agent directory.
     *
     * @return the jar files, or <code>null</code> if the agent directory cannot be listed
     */
    private File[] getAgentLibraryJars() {
        final File libDir = new File(Utils.expand("${EF_ROOT}/agent"));
        return libDir.listFiles(new FileFilter() {
            /** {@inheritDoc} */
            public boolean accept(File f) {
                // Case-sensitive suffix match on the whole path.
                return f.getPath().endsWith(".jar");
            }
        });
    }

    /**
     * Sets the verbosity.
     */
    private void setVerbosity() {
        // Boolean.valueOf treats null and anything but "true" (any case) as false.
        if (Boolean.valueOf(Utils.getProperty(EF_VERBOSE))) {
            RemoteServer.setLog(System.out);
        }
    }
    
    /**
     * Creates the Logger manager.
     * 
     * @return the RaldaNor Logger manager.
     */
    private static RaldaNorLoggerManager createLoggerManager() {
        // The EF_CONF_ROOT copy takes precedence over the EF_ROOT one. These are read with
        // System.getProperty, not Utils.getProperty.
        final File fallbackFile = new File(System.getProperty("EF_ROOT"), "conf/log.agent.xconf");
        final File primaryFile = new File(System.getProperty("EF_CONF_ROOT"), "raldanor/log.agent.xconf");
        try {
            return new DefaultRaldaNorLoggerManager(new FallbackFileSource(primaryFile, fallbackFile));
        } catch (LogConfigureException | SourceCreateException lce) {
            lce.printStackTrace(System.err);
            System.err.println("Unable to configure Logging from 'log.agent.xconf', using console");
            return new ConsoleLoggerManager(ConsoleLoggerManager.WARN);
        }
    }

    /**
     * Starts the RaldaNor Agent.
     */
    private void start() {
        // Order matters: Utils must be loaded before any Utils.expand or getProperty call, and the
        // logger manager must be set before this.log is fetched, because init and later steps log
        // through it.
        try {
            // Install AgentUtils
            Utils.loadUtils(new AgentUtils());

            // Honorate the logging 
            LogFactory.setRaldaNorLoggerManager(createLoggerManager());
            // The log field is null until this line; no method that logs may run earlier.
            this.log = LogFactory.getLog(getClass());
            fixCodebase();

            // initialize 
            init();
            
            //dump Java version 
            Utils.checkJavaVersion(LogFactory.getLog("diagnostics"));

            if (log.isDebugEnabled()) {
                log.debug("codebase (" + System.getProperty("java.rmi.server.codebase", "") + ")");
            }

            try {
                System.out.println("######## RaldaNor(TM) Agent Server #########");
                System.out.println("## STARTED on " + new Date() + " ###");
                System.out.println("##############################################");
                System.out.println();
                // create the RaldaNor Agent
                final AgentCreator creator = new DefaultAgentCreator(new ServiceStrategyFactory());
                final Agent obj = creator.create();

                // bind the RaldaNor Agent
                if (!bind("RaldaNorAgent", obj)) {
                    System.err.println("An error occurred while binding the agent RaldaNorAgent");
                    System.err.println("Please contact RaldaNor Administrator, reporting the error");
                    exit(1);
                }

                System.out.println("Bound Agent (" + obj + ") correctly");
                LogFactory.getLog("diagnostics").info("RaldaNor Agent STARTED (version: " + Version.VERSION + ")");
            } catch (Exception e) {
                if (log.isFatalErrorEnabled()) {
                    log.fatalError("an unexpected error has occurred starting Agent", e);
                }
                e.printStackTrace(System.err);
                System.err.println("An unexpected error has occurred");
                System.err.println("Please contact RaldaNor Administrator, reporting the error");
                exit(1);
            }
            // set the verbosity for the diagnostics
            setVerbosity();
        } finally {
            // Runs when start returns or throws, but not after exit, because System.exit never
            // returns and skips finally blocks.
            ContextUtils.clear();
        }
    }

    /**
     * Main entry point to start the RaldaNor agent.
     * It is possible to specify the host on which to bind the agent using the
     * <i>java.rmi.server.hostname system property.</i>
     *
     * @param args the CL arguments for the agent. Undefined behavior.
     */
    public static void main(final String[] args) {
        final AgentServer agentServer = new AgentServer();
        agentServer.start();
    }

    /**
     * Exit on error.
     *
     * @param code the error code.
     */
    private void exit(final int code) {
        // System.exit does not return, so no statement after an exit call runs.
        System.exit(code);
    }
}
