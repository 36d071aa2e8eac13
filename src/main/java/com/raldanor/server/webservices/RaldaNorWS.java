package com.raldanor.server.webservices;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Public interface of the EFServer.
 *
 */
public interface RaldaNorWS extends Remote {

    /**
     * Gets the list of services authority.
     *
     * @param sdfURL the sdf URL
     * @param authorizeServiceURI the authentication service URI
     * @return the Authority object
     */
    Authority getAuthority(String sdfURL, String authorizeServiceURI)
        throws RemoteException, InvalidSDF, InvalidServiceID, RaldaNorInternalException;

    /**
     * Checks whether the session is authenticated.
     *
     * @param sessionID the session id
     * @return the auth status
     */
    boolean isAuthenticated(String sessionID, String authorityID)
        throws RemoteException, InvalidSession;

    /**
     * Create a session.
     *
     * @param acl           you sdf file
     * @param authenticateServiceURI the authentication service URI
     * @param credentials   the authentication users and credentials (null if not needed)
     * @return a session object
     */
    Session initSession(String acl, String authenticateServiceURI, Credentials[] credentials)
        throws RemoteException, InvalidSDF, InvalidServiceID, InvalidCredentials, RaldaNorInternalException;

    /**
     * Validates your session id with a username/password
     *
     * @param sessionID     your session ID (session id does not change)
     * @param acl           you sdf file
     * @param authenticateServiceURI the authentication service URI
     * @param credentials   the authentication users and credentials (null if not needed)
     * @throws RemoteException
     * @throws InvalidSession
     * @throws InvalidSDF
     * @throws InvalidServiceID
     * @throws InvalidCredentials
     * @throws RaldaNorInternalException
     */
    void authenticate(String sessionID, String acl, String authenticateServiceURI, Credentials[] credentials)
        throws RemoteException, InvalidSession, InvalidSDF, InvalidServiceID, InvalidCredentials, RaldaNorInternalException;

    /**
     * This method returns the list of all services available on the server.
     *
     * @return an array of {@link Service} objects.
     *
     * @throws RemoteException on RMI errors
     * @throws InvalidSession if the sessionID is not or no longer valid
     */
    Service[] getServices(String sessionID, String acl)
            throws RemoteException, InvalidSession, InvalidSDF, RaldaNorInternalException;

    /**
     * Takes the same arguments and declares the same exceptions as getServices, but returns a
     * String instead of Service objects. Because the interface extends Remote, every method here
     * must declare RemoteException.
     */
    String getRawServices(String sessionID, String acl)
            throws RemoteException, InvalidSession, InvalidSDF, RaldaNorInternalException;

    /**
     * Retrieves details of a particular service.
     *
     * @param sessionID  valid sessionID
     * @param acl           your sdfURL
     * @param serviceURI the service uri
     * @param xmlSerializePerItemErrors pass here a StringBuilder, if there were problems in getting some (non
     * essential) details of the service this string builder will contain a string with the details of the
     * errors
     * @return a {@link Service}
     *
     * @throws RemoteException on RMI errors
     * @throws InvalidSession if the sessionID is not or no longer valid
     */
    Service getService(String sessionID, String acl, String serviceURI, StringBuilder xmlSerializePerItemErrors)
            throws RemoteException, InvalidSession, InvalidSDF, InvalidServiceID, RaldaNorInternalException;

    /**
     * Unlike getServices, this does not declare InvalidSDF, so an SDF problem cannot surface as
     * that exception type from this method.
     */
    Flow[] getFlows(String sessionID, String filter) throws RemoteException, InvalidSession, RaldaNorInternalException;

    /**
     * logout
     * @param sessionID session id
     * @throws RemoteException on RMI errors
     * @throws InvalidSession if the sessionID is not or no longer valid
     */
    void logout(String sessionID) throws RemoteException, InvalidSession, RaldaNorInternalException;

    /**
     * Runs a service.
     *
     * @param sessionID a valid sessionID
     * @param acl you sdf file
     * @param serviceURI valid service uri
     * @param options a list of options for the service
     * @param xmlSerializePerItemErrors fill in this StringBuilder, if there were problems in getting some (non
     * essential) details of the service this string builder will contain a string with the details of the
     * errors
     * @return a {@link Flow}
     *
     * @throws RemoteException on RMI errors
     * @throws InvalidSession if the sessionID is not or no longer valid
     * @throws InvalidSDF if the SDF is not valid
     * @throws InvalidServiceID if the serviceID is not valid
     * @throws InvalidServiceOption if one of the options is not valid
     */
    Flow runService(String sessionID, String acl, String serviceURI, OptionValue[] options,
                    StringBuilder xmlSerializePerItemErrors)
            throws RemoteException, InvalidSession, InvalidSDF, InvalidServiceID, InvalidServiceOption, RaldaNorInternalException;

    /**
     * This runs a service action
     *
     * @param sessionID a valid sessionID
     * @param acl       you sdf file
     * @param serviceURI valid service uri
     * @param actionID an action URI or ajax action ID
     * @param options a list of options for the service
     * @param xmlSerializePerItemErrors fill in this StringBuilder, if there were problems in getting some (non
     * essential) details of the service this string builder will contain a string with the details of the
     * errors
     *
     * @return a {@link Flow}
     *
     * @throws RemoteException on RMI errors
     * @throws InvalidSession if the sessionID is not or no longer valid
     * @throws InvalidSDF if the SDF is not valid
     * @throws InvalidServiceID if the serviceID is not valid
     * @throws InvalidServiceOption if one of the options is not valid
     */
    Flow runServiceAction(String sessionID, String acl, String serviceURI, String actionID,
                          OptionValue[] options, StringBuilder xmlSerializePerItemErrors)
            throws RemoteException, InvalidSession, InvalidSDF, InvalidServiceID,
            InvalidServiceOption, RaldaNorInternalException;

    /**
     * Interogates a valid flow for it's status.
     *
     * <pre>
     * Flows status:
     * 0x0  unknown
     * 0x1  done/complete/finish
     * 0x2  exit/failed/error
     * 0x3  running
     * 0x4  pending
     * 0x5  wait
     * 0x6  suspended
     * </pre>
     *
     * @param sessionID an active sessionID
     * @param flowID a flow id
     * @param xmlSerializePerItemErrors fill in this StringBuilder, if there were problems in getting some (non
     * essential) details of the service this string builder will contain a string with the details of the
     * errors
     * @return an int representing the flow state
     * @throws RemoteException
     * @throws InvalidFlowID if the flow is not valid
     * @throws InvalidSession if the sessionID is not valid
     */
    int getFlowStatus(String sessionID, String flowID, StringBuilder xmlSerializePerItemErrors)
            throws RemoteException, InvalidSession, InvalidFlowID, RaldaNorInternalException;

    /**
     * This kills any running flow and cleanups it flowspace on the server
     *
     * @param sessionID an active sessionID
     * @param flowID a flow ID to be destroyed
     *
     * @throws RemoteException
     * @throws InvalidSession if the sessionID is not valid
     * @throws InvalidFlowID if a flow ID is not valid
     */
    void destroyFlow(String sessionID, String flowID)
            throws RemoteException, InvalidSession, InvalidFlowID, RaldaNorInternalException;

    /**
     * This returns all root files of a flow
     *
     * @param sessionID an active sessionID
     * @param flowID a flow id
     * @return a set of files associated with the flow
     *
     * @throws RemoteException
     * @throws InvalidSession if the sessionID is not valid
     * @throws InvalidFlowID if the flow is not valid
     */
    FlowFile[] getFlowFiles(String sessionID, String flowID)
            throws RemoteException, InvalidSession, InvalidFlowID, RaldaNorInternalException;

    /**
     *  This returns the content of a directory.
     *
     * @param sessionID an active sessionID
     * @param flowID a flow id
     * @param relativePath the directory inside the flow directory (or place) to start from
     * @param placeID the id of one of the flow's places to list, or none for the flow directory
     * @return a set of elements
     * @throws RemoteException
     * @throws InvalidSession if the sessionID is not valid
     * @throws InvalidFlowID if the flow is not valid
     *
     */
    FlowEntity[] getFlowEntities(String sessionID, String flowID, String relativePath, String placeID)
        throws RemoteException, InvalidSession, InvalidFlowID, RaldaNorInternalException;

    /**
     * This returns a list of references to the flow directories.
     *
     * @param sessionID an active sessionID
     * @param flowID a flow id
     * @return the flow places
     * @throws RemoteException
     * @throws InvalidSession if the sessionID is not valid
     * @throws InvalidFlowID if the flow is not valid
     */
    FlowPlace[] getFlowPlaces(String sessionID, String flowID) throws RemoteException, InvalidSession, InvalidFlowID, RaldaNorInternalException;

    /**
     * gets meta data about the flow
     *
     * @param sessionID an active sessionID
     * @param flowID a flow id
     * @return a metadata array describing the flow
     * @throws RemoteException
     * @throws InvalidSession if the sessionID is not valid
     * @throws InvalidFlowID if the flow is not valid
     */
    FlowMetadata[] getFlowMetadata(String sessionID, String flowID)
        throws RemoteException, InvalidSession, InvalidFlowID, RaldaNorInternalException;
}
