/*
 * Serves Services to RMI callers. The constructor exports the object, so it can take remote calls
 * as soon as it is built. Each call is rejected unless its EF_VERSION attribute matches this
 * build's Version.VERSION. Accepted calls are tagged with the caller's host and the ON_AGENT_SIDE
 * flag, then run through the strategy, and the flag is removed afterwards.
 */
package com.raldanor.agent;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Traced;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

class RemoteAgentImpl extends BaseAgentImpl implements Remote {

	RemoteAgentImpl(ServiceStrategy strategy, int port, RMIClientSocketFactory rmiClientSocketFactory,
			RMIServerSocketFactory rmiServerSocketFactory) throws RemoteException {

		super(strategy);

		// Port 0 lets RMI choose an anonymous port, and null socket factories mean default
		// sockets.
		UnicastRemoteObject.exportObject(this, port, rmiClientSocketFactory, rmiServerSocketFactory);
	}

	@Override
	@Traced(tag = "{$this.toString()} {$0.URI()}")
	Service doExecute(Service service) throws RemoteException, ServiceExecuteException {

		// Checked before any attribute is set, so a mismatched call leaves the service untouched.
		checkVersion(service);

		setRMIClientHost(service);
		service.setAttribute("ON_AGENT_SIDE", Boolean.TRUE);

		try {
			setLoggingContext(service);
			dumpServiceExecution(service);

			return this.strategy.execute(service, false);
		} finally {
			service.removeAttribute("ON_AGENT_SIDE");
		}
	}

	// ----------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------

	private void setRMIClientHost(Service service) {
		try {
			// Throws ServerNotActiveException when not running inside a remote call; the attribute
			// is then left unset and a warning is logged.
			final String clientHost = UnicastRemoteObject.getClientHost();
			service.setAttribute("EF_RMI_CLIENT_HOST", clientHost);
		} catch (ServerNotActiveException e) {
			if (getLogger().isWarnEnabled()) {
				getLogger().warn("No RMI client host in the call", e);
			}
		}
	}

	private static void checkVersion(Service service) throws RemoteException {

		final String recvdVersion = (String) service.getAttribute("EF_VERSION");

		// A missing attribute yields null, which never equals the version, so it is rejected too.
		if (!Version.VERSION.equals(recvdVersion)) {
			throw new RemoteException(String.format("Version mismatch: expected '%s' but got '%s'", Version.VERSION,
					recvdVersion));
		}

	}

	private Log getLogger() {
		return LogFactory.getLog(getClass());
	}
}
