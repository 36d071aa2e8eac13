/*
 * Hands out Agent references. A caller with no agent info, or with local info, gets the one
 * in-process agent built in the constructor. Remote info is resolved through an RMI registry
 * lookup and cached per URL. Composite agent info is walked URL by URL until a lookup succeeds or
 * the list wraps back to its first URL. Registry lookups try an SSL socket factory first and fall
 * back to plain sockets only on a handshake failure while SSL is not configured locally. The
 * no-argument create builds and exports a new agent for serving.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.rmi.ssl.SslRMIClientSocketFactory;
import com.raldanor.common.rmi.ssl.SslRMIServerSocketFactory;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Traced;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public class DefaultAgentCreator implements AgentCreator {

	private final ServiceStrategyFactory serviceStrategyFactory;

	private final Agent localAgent;

	/**
	 * Keyed by expanded URL and guarded by this object's monitor, which both the cache lookup and
	 * clear hold.
	 */
	private final Map<String, Agent> remoteAgents = new HashMap<String, Agent>();

	public DefaultAgentCreator(ServiceStrategyFactory serviceStrategyFactory) throws RemoteException {
		this.serviceStrategyFactory = serviceStrategyFactory;

		final ServiceStrategy strategy = this.serviceStrategyFactory.create("RaldaNorAgent");
        this.localAgent = new LocalAgentImpl(strategy);
	}

	@Override
	public final Agent create(AgentInfo agentInfo, boolean refresh) throws Exception {
		// A null agentInfo counts as local, so missing info yields the local agent rather than an
		// error.
		if ((agentInfo == null) || agentInfo.isLocal()) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("returning LOCAL agent for (" + agentInfo + ")");
			}

			return this.localAgent;
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug("returning REMOTE agent for (" + agentInfo + ")");
		}

		return getRemoteAgent(agentInfo, refresh);
	}

	@Override
	public final Agent create() throws RemoteException {
		// Both factories stay null when SSL is off, so RMI exports with its default sockets.
		RMIClientSocketFactory rmiClientSocketFactory = null;
		RMIServerSocketFactory rmiServerSocketFactory = null;

		if (AgentUtils.useSSL()) {
			getLog().info("Using RMI/SSL");

			rmiClientSocketFactory = new SslRMIClientSocketFactory();
			rmiServerSocketFactory = new SslRMIServerSocketFactory(true);
		} else {
			getLog().info("NOT using RMI/SSL");
		}

		// The default of 0 lets RMI pick any free port; a non-numeric property value makes
		// parseInt throw NumberFormatException.
		int port = Integer.parseInt(Utils.getProperty("ef.agent.bind.port", "0"));

		// Each call builds a fresh strategy and exports a new object; nothing here caches it.
		return new RemoteAgentImpl(this.serviceStrategyFactory.create("RaldaNorAgent"), port,
				rmiClientSocketFactory, rmiServerSocketFactory);
	}

	@Override
	public final synchronized void clear() {
		this.remoteAgents.clear();
	}

	@Traced
	private Agent getRemoteAgent(AgentInfo agentInfo, boolean refresh) throws Exception {

		String agentURL = convertURL(agentInfo.getUrl());

		// Kept before expansion, so the wrap-around check compares unexpanded URLs.
		String firstURL = agentURL;

		// Composite agents are tried in turn until the first URL comes round again
		while (true) {
			agentURL = Utils.expand(agentURL);

			if (getLog().isDebugEnabled()) {
				getLog().debug("Target EF Agent URL (" + agentURL + ")");
			}

			try {
				return getRemoteAgent(agentURL, refresh);
			} catch (Exception e) {
				if (agentInfo instanceof CompositeAgentInfo) {
					agentURL = ((CompositeAgentInfo) agentInfo).getNextUrl();

					// The loop ends only when getNextUrl returns a URL equal to the first one,
					// ignoring case, and then the latest exception is rethrown; non-composite info
					// rethrows on the first failure.
					if (!agentURL.equalsIgnoreCase(firstURL)) {
						continue;
					}
				}

				throw e;
			}
		}
	}

	private synchronized Agent getRemoteAgent(String agentURL, boolean refresh) throws NotBoundException,
			MalformedURLException, RemoteException, URISyntaxException {
		Agent agent = null;

		// With refresh the cache is skipped, but the new lookup still replaces the cached entry,
		// so later non-refresh calls see it.
		if (!refresh) {
			agent = this.remoteAgents.get(agentURL);
		}

		if (agent == null) {
			agent = getAgentFromRegistry(agentURL);
			this.remoteAgents.put(agentURL, agent);
		}

		return agent;
	}

	private Agent getAgentFromRegistry(String agentURL) throws URISyntaxException, RemoteException, NotBoundException {
		Agent agent;
		final URI uri = new URI(agentURL);
		final String rmiHost = uri.getHost();
		final int rmiPort = uri.getPort();

		try {
			// The SSL factory is tried first even when SSL is off locally, so a registry that
			// requires SSL is still reached.
			Registry registry = LocateRegistry.getRegistry(rmiHost, rmiPort, new SslRMIClientSocketFactory());
			agent = (Agent) registry.lookup("RaldaNorAgent");
			getLog().info(
					String.format("EF Agent host (%s) port (%s) found in RMI registry using SSL connection", rmiHost,
							rmiPort));
		} catch (RemoteException e) {
			// Without RMI/SSL configured here, a registry whose SSL handshake fails is looked up in plain
			if (!AgentUtils.useSSL() && (e instanceof ConnectIOException) && (e.getCause() instanceof SSLHandshakeException)) {
				final Registry registry = LocateRegistry.getRegistry(rmiHost, rmiPort);
				agent = (Agent) registry.lookup("RaldaNorAgent");
				getLog().info(String.format("EF Agent host (%s) port (%s) found in RMI registry", rmiHost, rmiPort));
			} else {
				throw e;
			}
		}

		return agent;
	}

	private String convertURL(String agentURL) {

		if (Utils.isVoid(agentURL)) {
			return "";
		}

		final int first = agentURL.indexOf("/");
		final int last = agentURL.lastIndexOf("/");

		if (first == (last - 1)) {
			return agentURL;
		}

		return agentURL.substring(0, last);
	}

	private Log getLog() {
		// Looked up on every call, using the runtime class.
		return LogFactory.getLog(getClass());
	}
}
