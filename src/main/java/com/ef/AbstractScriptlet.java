/*
 * Base for scriptlet actions: a subclass receives the run's environment through its constructor
 * and implements run() to build the result element. It reads service options or environment
 * variables through getProperty() and logs through getLog(). Both helpers delegate to the one
 * environment this object holds for its whole lifetime.
 */
package com.ef;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.w3c.dom.Element;

/**
 * Base of the scriptlets: Java code a service definition names as the action of a service
 * (<code>&lt;ef:scriptlet class= method=/&gt;</code>). The server makes the scriptlet with the
 * environment of the run and calls the method, by default {@link #run()}; the element or text the
 * method returns is the action's result.
 */
public abstract class AbstractScriptlet {

    /**
     * Stored without a null check; every helper below dereferences it, so a null environment fails
     * on first use.
     */
    private final ScriptletEnvironment raldanor;

    /**
     * @param raldanor the environment to interact with the server
     */
    protected AbstractScriptlet(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    /**
     * @return the environment to interact with the server
     */
    protected final ScriptletEnvironment raldanor() {
        return raldanor;
    }

    /**
     * @param name the name of a parameter of the service (one of its options) or of a variable of
     *            its environment
     * @return its value, or <code>null</code>
     */
    protected String getProperty(final String name) {
        return raldanor.getProperty(name);
    }

    /**
     * Executes the scriptlet.
     *
     * @return the result of the action
     */
    public abstract Element run();

    /**
     * @return the log of the scriptlet class
     */
    protected Log getLog() {
        // The log is named by the runtime class, so each subclass logs under its own fully
        // qualified name, not under this base class's name.
        return raldanor.getLog(getClass().getName());
    }
}
