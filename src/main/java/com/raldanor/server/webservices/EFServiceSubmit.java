package com.raldanor.server.webservices;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.timing.Traced;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The implementation of the RaldaNor Service Submit Webservice that acts as
 * a frontend to the services contained in the RaldaNor server.<br>
 * Each method of this class is automatically timed in order to keep trace of
 * its performance.
 */
public class EFServiceSubmit implements RaldaNorWS {
    /**
     * The masking string fixes both the replacement text and how many leading characters of a
     * session ID are hidden.
     */
    private static final String HIDE_SESSION_STR = "XXXXXXXX";
    private final ActiveSessions activeSessions;
    private final AuthenticationManager authenticationManager;
    private final RaldaNorServer server;
    private final RequestManager requestManager;
    private final FlowManager flowManager;
    private final ServiceManager serviceManager;
    private final SdfTransformer sdfTransformer;
    private static EFServiceSubmit efServiceSubmit = null;
    
    
    /**
     * Singleton constructor.
     */
    private EFServiceSubmit() {
        authenticationManager = Utils.locate(AuthenticationManager.class);
        // ActiveSessions must exist before RequestManager, which takes it as an argument.
        activeSessions = new ActiveSessions(Utils.locate(MessageBus.class));
        requestManager = new RequestManager(WSUtils.getRequestResponseProvider(), activeSessions);
        final DocParser parser = Utils.locate(DocParser.class);
        final DocTransformer transformer = Utils.locate(DocTransformer.class);
        sdfTransformer = new SdfTransformer(parser, transformer, Utils.locate(DocumentCache.class));
        ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
        // The server needs requestManager, store and sdfTransformer, so all three are built first.
        // The same parser, transformer and store are shared with the managers below.
        server = new RaldaNorServer(
            Utils.locate(RaldaNor.class),
            requestManager,
            store,
            sdfTransformer,
            transformer,
            Utils.locate(AuthorizationManager.class));
        // FlowManager and ServiceManager both wrap the server, so they are created only after it.
        flowManager = new FlowManager(
            server, Utils.locate(SpoolerRepository.class),
            parser);
        serviceManager = new ServiceManager(server, sdfTransformer, store);
    }    
    
    
    /**
     * Retrieves the only instance of this class. 
     * 
     * @return the single instance of this class.
     */
    public static synchronized EFServiceSubmit getInstance() {
        // The instance is created on the first call. Every service looked up with Utils.locate in
        // the constructor must be available by then.
        if (efServiceSubmit == null) {
            efServiceSubmit = new EFServiceSubmit();
        }
        
        return efServiceSubmit;
    }        


    /**
     * Returns the Log object for this class. 
     */
    private Log getLog() {
        // The log is looked up on every call, keyed on the runtime class.
        return LogFactory.getLog(this.getClass());
    }    
    
    
    /**
     * The <tt>getAuthority</tt> method retrieves the authority information
     * for the service that is identified by the given service ID within
     * the given SDF URL. If the service has no authority of its own, the
     * authority defined on the SDF root element is used.
     * The user is then authenticated against that authority; no session
     * is established by this operation.
     */
    @Traced
    public Authority getAuthority(String sdfURL, String serviceID)
    throws InvalidSDF, InvalidServiceID, RaldaNorInternalException {       
        // StringUtils.trim keeps null as null, so the later void checks still see a missing value.
        sdfURL = StringUtils.trim(sdfURL);
        serviceID = StringUtils.trim(serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + sdfURL + ", " + serviceID + ")");
        }  
        
        final Document doc = getSdfDocument(sdfURL);

        //retrieve the generic authority (use for Services with no authority)
        final String agentAuthority = doc.getDocumentElement().getAttribute("authority");
        
        //try to identify the specific service ID and its authority
        String authority = null;
        String srvID = serviceID;
        
        // if the given serviceID contains a portion of the current SDF URL, then we should extract only the final part (keep only the latest part after the '/')
        if (!Utils.isVoid(serviceID) && serviceID.startsWith(WSUtils.sdfURL2ServiceURI(sdfURL, ""))) {
            srvID = serviceID.substring(serviceID.lastIndexOf('/')+1);
        }
        
        if (!Utils.isVoid(srvID)) {
            final NodeList nodeList = doc.getElementsByTagName("ef:service");
            final int nodeListLength = nodeList.getLength();
            for (int i = 0; i < nodeListLength; i++) {
                final Element service = (Element) nodeList.item(i);
                final String id = service.getAttribute("id");
                // A service matches on either the short or the full form of the ID. A matched
                // service without an authority attribute yields an empty string from getAttribute,
                // not null.
                if (srvID.equals(id) || serviceID.equals(id)) {
                    authority = service.getAttribute("authority");
                    break;
                }
            }
            // Null here means no ef:service element matched. It never means a matched service
            // without an authority. A void service ID skips this block, so it never raises
            // InvalidServiceID.
            if (authority == null) {
                if (getLog().isWarnEnabled()) {
                    getLog().warn("specified Service ID (" + serviceID + ") not found");
                }
                throw new InvalidServiceID("The specified service does not exist",serviceID);
            }
        }
        
        //if no service has been found, or if the found service has no specific authority, then use the generic one for the agent
        if (Utils.isVoid(authority)) {
            if (Utils.isVoid(agentAuthority)) {
                //no authority defined, statically authorized
                return new Authority();
            }
            authority = agentAuthority;
        }

        // Now try to authenticate the user for the needed authority
        authority = Utils.expand(authority);
        // The service URI is built from the short srvID, so a full URI and a bare ID authenticate
        // against the same URI.
        AuthorizationService authSrv = authenticationManager.authenticate(WSUtils.sdfURL2ServiceURI(sdfURL, srvID), requestManager.request(sdfURL, null), WSUtils.getRequestResponseProvider().getResponse(), authority);
        // The expanded authority is passed as both the first and second argument. The
        // authenticated service's node becomes the third.
        return new Authority(authority, authority, (Element)authSrv.toNode());
    }

    
    /**
     * Convert the specified SDF URL in to the path stored on the server
     * @return The SDF DOM Document.
     * @throws com.raldanor.server.webservices.InvalidSDF
     * @throws com.raldanor.server.webservices.RaldaNorInternalException
     */
    private Document getSdfDocument(String sdfURL)
    throws InvalidSDF, RaldaNorInternalException {
        final String sdfPath = server.getPath(sdfURL);
        return sdfTransformer.getSdfClone(sdfPath);
    }
    
    
    /**
     * The <tt>initSession</tt> methods creates a new RaldaNor session in
     * the user's behalf that will be used to perform
     * service-related operations 
     * until the <tt>logout</tt> <i>WebService</i> operation will be invoked.
     */
    @Traced
    public Session initSession(final String sdfURL, final String serviceID, final Credentials[] credentials)
    throws InvalidSDF, InvalidServiceID, InvalidCredentials, RaldaNorInternalException {
        // Trimmed copies are used because the parameters are final. Both authenticate and the info
        // log use the trimmed values.
        final String sdfURLLocal = StringUtils.trim(sdfURL);
        final String serviceIDLocal = StringUtils.trim(serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug( "( " + sdfURLLocal + ", " + serviceIDLocal + ", " + WSUtils.toString(credentials) + ")" );
        }

        // The same request wrapper is passed to authenticate and then to createSession. A session
        // is created only if authenticate returns without throwing, so rejected credentials leave
        // no session behind.
        final WSHttpServletRequestWrapper request = requestManager.request(sdfURLLocal, null);
        server.authenticate(sdfURLLocal, serviceIDLocal, request, credentials);
        if (getLog().isInfoEnabled()) {
            getLog().info("New Session on: (" + sdfURLLocal + ") - service (" + serviceIDLocal + ")");
            
        }
        return activeSessions.createSession(request);
    }


    /**
     * The <tt>authenticate</tt> method authenticates the given subject 
     * with the given credentials on the service
     */
    @Traced
    public void authenticate(String sessionID, String sdfURL, String serviceID, Credentials[] credentials)
    throws InvalidSession, InvalidSDF, InvalidServiceID, InvalidCredentials, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        sdfURL = StringUtils.trim(sdfURL);
        serviceID = StringUtils.trim(serviceID);
        if (getLog().isDebugEnabled()) {
            // The session ID is masked in the log. Credentials go through WSUtils.toString instead
            // of being concatenated directly.
            getLog().debug("(" + getMaskedSession(sessionID) + ", " + sdfURL + ", " + serviceID + ", " + WSUtils.toString(credentials) + ")");
        }
        // Unlike initSession, this works on an existing session ID and creates no new session.
        server.authenticate(sdfURL, serviceID, sessionID, credentials);
    }
    
    /**
     * Hides the leading part of the session ID for logging.
     */
    private static String getMaskedSession(String sessionID) {
        // The first HIDE_SESSION_STR.length() characters (8) of the ID are replaced by the mask.
        // For example, "ABCDEFGHIJ" logs as "XXXXXXXXIJ". Null or shorter IDs log as the bare
        // mask, so they reveal nothing, not even their length.
        if (sessionID == null || sessionID.length() < HIDE_SESSION_STR.length()) {
            return HIDE_SESSION_STR;
        }
        return HIDE_SESSION_STR + sessionID.substring(HIDE_SESSION_STR.length());
    }
    
    
    /**
     * The <tt>isAuthenticated</tt> method returns true if
     * and only if the user is already authenticated with the given
     * authority for the session of the RaldaNor 
     */
    @Traced
    public boolean isAuthenticated(String sessionID, String authorityID)
    throws InvalidSession {
        sessionID = StringUtils.trim(sessionID);
        authorityID = StringUtils.trim(authorityID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + ", " + authorityID + ")");
        }
        return activeSessions.isAuthenticated(sessionID, authorityID);
    }
    
    
    /**
     * The <tt>getServices</tt> method retrieves the services
     * defined in the given SDF.
     */
    @Traced
    public Service[] getServices(String sessionID, String sdfURL)
    throws InvalidSession, InvalidSDF, RaldaNorInternalException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("( " + getMaskedSession(sessionID) + ", " + sdfURL + ")");
        }
        return serviceManager.getServices(StringUtils.trim(sessionID), StringUtils.trim(sdfURL));
    }
    
    
    /**
     * The <tt>getService</tt> method retrieves the given service
     * of the given SDF.
     */
    @Traced
    public Service getService(
        String  sessionID,
        String  sdfURL,
        String  serviceID, 
        StringBuilder rawService)
    throws InvalidSession, InvalidSDF, InvalidServiceID, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        sdfURL = StringUtils.trim(sdfURL);
        serviceID = StringUtils.trim(serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug( "( " + getMaskedSession(sessionID) + ", " + sdfURL + ", " + serviceID + ")" );
        }
        return serviceManager.getService(sessionID, sdfURL, serviceID, rawService);
    }


    /**
     * Retrieves the raw data representing the RaldaNor services defined in
     * the specified SDF file.
     */
    @Traced
    public String getRawServices(String sessionID, String sdfURL)
    throws InvalidSession, InvalidSDF, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        sdfURL = StringUtils.trim(sdfURL);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + (getMaskedSession(sessionID)) + ", SDF: " + sdfURL + ")");
        }
        return serviceManager.getRawServices(sessionID, sdfURL);
    }

    
    /**
     * The <tt>getFlows</tt> method retrieves the flows
     * matching the given filter.
     */
    @Traced
    public Flow[] getFlows(String sessionID, String filter)
    throws InvalidSession, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        // A void filter is replaced by "", so the flow manager never receives null. A non-void
        // filter is passed on untrimmed.
        filter = Utils.isVoid(filter) ? "" : filter;
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + ", " +  filter + ")");
        }
        try {
            return flowManager.getFlows(sessionID, filter);
        }
        catch (InvalidSDF isdfex) {
            // This method does not declare InvalidSDF, so the flow manager's InvalidSDF is
            // reported as the system XML file not being found. The returned exception is thrown
            // here, so the compiler sees the path end.
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        }
        catch (InvalidServiceID iid) {
            // InvalidServiceID is not declared either. It is turned into a service-not-found error
            // that keeps the original service ID.
            throw WSUtils.throwServiceNotFound(iid.getServiceID());
		}
    }
    

    /**
     * The <tt>logout</tt> method terminates
     * the user's session with the server
     */
    @Traced
    public void logout(String sessionID)
    throws InvalidSession, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + ")");
        }
        server.logout(sessionID);
    }


    /**
     * The <tt>runService</tt> method
     * executes a service.
     */
    @Traced
    public Flow runService(
        String sessionID,
        String sdfURL,
        String serviceID,
        OptionValue options[],
        StringBuilder rawStatus)
    throws InvalidSession, InvalidSDF, InvalidServiceID, InvalidServiceOption, RaldaNorInternalException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + ", " + sdfURL + ", " + serviceID + ", " + WSUtils.toString(options) + ")");
        }
        return serviceManager.runService(sessionID, sdfURL, serviceID, options, rawStatus);
    }
    
    
    /**
     * The <tt>runServiceAction</tt> method executes
     * the given action of a service.
     */
    @Traced
    public Flow runServiceAction(
        String sessionID,
        String sdfURL,
        String serviceID,
        String actionID,
        OptionValue options[],
        StringBuilder rawStatus)
    throws InvalidSession, InvalidSDF, InvalidServiceID, InvalidServiceOption, RaldaNorInternalException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + ", " + 
                sdfURL + ", " + 
                serviceID + ", " + 
                actionID + ", " + 
                WSUtils.toString(options) + ")");
        }
        return serviceManager.runServiceAction(sessionID, sdfURL, serviceID, actionID, options, rawStatus);
    }

    
    /**
     * The <tt>getFlowStatus</tt> retrieves the current
     * status and the results for the given flow.
     */
    @Traced
    public int getFlowStatus(String sessionID, String flowID, StringBuilder rawStatus)
    throws InvalidSession, InvalidFlowID, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        flowID = StringUtils.trim(flowID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + ", " + flowID + ")");
        }
        try {
            return flowManager.getFlowStatus(sessionID, flowID, rawStatus);
        }
        catch (InvalidSDF isdfex) {
            // Same translation as in getFlows: InvalidSDF becomes system file not found, because
            // the throws clause only allows InvalidSession, InvalidFlowID and
            // RaldaNorInternalException.
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        }
        catch (InvalidServiceID iid) {
            throw WSUtils.throwServiceNotFound(iid.getServiceID());
		}
    }


    /**
     * The <tt>destroyFlow</tt> method destroys
     * a flow created with the runService operation.
     */
    @Traced
    public void destroyFlow(String sessionID, String flowID)
    throws InvalidSession, InvalidFlowID, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        flowID = StringUtils.trim(flowID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + ", " + "flowID: " + flowID + ")");
        }
        try {
            flowManager.destroyFlow(sessionID, flowID);
        }
        catch(InvalidSDF isdfex) {
            // Same translation of undeclared exceptions as in getFlows.
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        }
        catch(InvalidServiceID iid) {
            throw WSUtils.throwServiceNotFound(iid.getServiceID());
		}
    }

    
    /**
     * The <tt>getFlowFiles</tt> method returns
     * an array of the files of the given flow.
     */
    @Traced
    public FlowFile[] getFlowFiles(
        String sessionID,
        String flowID)
    throws InvalidSession, InvalidFlowID, RaldaNorInternalException {
        try {
            return flowManager.getFlowFiles(sessionID, flowID);
        }
        catch(InvalidSDF isdfex) {
            // Same translation of undeclared exceptions as in getFlows.
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        }
        catch(InvalidServiceID iid) {
            throw WSUtils.throwServiceNotFound(iid.getServiceID());
		}
    }

    
    /**
     * The <tt>getFlowEntities</tt> retrieves the
     * contents of the given flow.
     */
    @Traced
    public FlowEntity[] getFlowEntities(String sessionID, String flowID, String relativePath, String placeID)
    throws InvalidSession, InvalidFlowID, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        flowID = StringUtils.trim(flowID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + " flowID: " + flowID + " path: " + relativePath + " placeID: " + placeID + ")");
        }
        try {
            return flowManager.getFlowEntities(sessionID, flowID, relativePath, placeID);
        }
        catch(InvalidSDF isdfex) {
            // Same translation of undeclared exceptions as in getFlows.
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        }
        catch(InvalidServiceID iid) {
            throw WSUtils.throwServiceNotFound(iid.getServiceID());
		}
    }

    
    /**
     * The <tt>getFlowMetadata</tt> method retrieves the flow metadata 
     * as an array of key-value pairs.
     */
    @Traced
    public FlowMetadata[] getFlowMetadata(String sessionID, String flowID)
    throws InvalidSession, InvalidFlowID, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        flowID = StringUtils.trim(flowID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + " flowID: " + flowID + ")");
        }
        // The session's timeout is refreshed before the metadata is read. Among these methods,
        // only this one does so directly.
        activeSessions.refreshSessionTimeout(sessionID);
        return flowManager.getFlowMetadata(sessionID, flowID);
    }


    /**
     * The <tt>getFlowPlaces</tt> method
     * retrieves an array of flow-related
     * places. 
     */
    @Traced
    public FlowPlace[] getFlowPlaces(String sessionID, String flowID)
    throws InvalidSession, InvalidFlowID, RaldaNorInternalException {
        sessionID = StringUtils.trim(sessionID);
        flowID = StringUtils.trim(flowID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionID) + " flowID: " + flowID + ")");
        }
        try {
            return flowManager.getFlowPlaces(sessionID, flowID);
        }
        catch (InvalidSDF isdfex) {
            // Same translation of undeclared exceptions as in getFlows.
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        }
        catch (InvalidServiceID iid) {
            throw WSUtils.throwServiceNotFound(iid.getServiceID());
		}
    }
}
