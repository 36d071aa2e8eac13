/*
 * RMI client socket factory over SSL/TLS that adds nothing to the JDK class beyond its own name
 * and type.
 */
package com.raldanor.common.rmi.ssl;

/**
 * Client sockets of the agent's RMI registry and stubs over SSL/TLS. The key and trust stores are
 * the JVM's default ones, given by the standard <code>javax.net.ssl.*</code> properties.
 */
public class SslRMIClientSocketFactory extends javax.rmi.ssl.SslRMIClientSocketFactory {

    /**
     * Instances are serialised with the RMI stubs that use them.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the factory.
     */
    public SslRMIClientSocketFactory() {
        super();
    }
}
