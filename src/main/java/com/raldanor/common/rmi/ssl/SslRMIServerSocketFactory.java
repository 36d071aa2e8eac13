/*
 * RMI server socket factory over SSL/TLS whose only choice is whether clients must present a
 * certificate.
 */
package com.raldanor.common.rmi.ssl;

/**
 * Server sockets of the agent's RMI registry and remote objects over SSL/TLS, with the JVM's
 * default cipher suites and protocols. The key and trust stores are given by the standard
 * <code>javax.net.ssl.*</code> properties.
 */
public class SslRMIServerSocketFactory extends javax.rmi.ssl.SslRMIServerSocketFactory {

    /**
     * @param needClientAuth <code>true</code> to require the client's certificate (mutual TLS)
     */
    public SslRMIServerSocketFactory(final boolean needClientAuth) {
        // Null cipher suites and protocols mean the SSL socket defaults are kept.
        super(null, null, needClientAuth);
    }
}
