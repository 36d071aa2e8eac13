package com.raldanor.server.webservices.axis2;

import com.raldanor.server.webservices.Authority;
import com.raldanor.server.webservices.EFServiceSubmit;
import com.raldanor.server.webservices.Flow;
import com.raldanor.server.webservices.FlowEntity;
import com.raldanor.server.webservices.FlowFile;
import com.raldanor.server.webservices.FlowMetadata;
import com.raldanor.server.webservices.FlowPlace;
import com.raldanor.server.webservices.Service;
import com.raldanor.server.webservices.Session;

/**
 * Axis2 entry point for the RaldaNor web service operations. Each method unwraps the request
 * bean, delegates to efServiceSubmit, wraps the result in a new response bean, and rethrows core
 * exceptions as the axis2 exceptions of the same simple name through Axis2BeansAdapter. The catch
 * clauses need fully qualified names because the unqualified names in this package resolve to the
 * axis2 types.
 */
public class RaldaNorWSServiceSkeleton {

    /**
     * Obtained once when the skeleton is created and shared by every operation. The field is
     * package-visible and not final, so code in the same package can replace it.
     */
    EFServiceSubmit efServiceSubmit = EFServiceSubmit.getInstance();

    /**
     * Authenticates to RaldaNor using credentials,
     * The authentication is needed in order to perform operations whose security
     * is linked to the SDF. (e.g. submissions)
     * The user needs to call the authenticate only once and only for the SDFs
     * he is interested in.
     */
    public com.raldanor.server.webservices.axis2.beans.AuthenticateResponse authenticate(com.raldanor.server.webservices.axis2.beans.Authenticate authenticate) throws InvalidServiceID,InvalidCredentials,RaldaNorInternalException,InvalidSession,InvalidSDF
    {
        try {
              // The credential conversion runs inside the try, so only the five listed exception
              // types are translated. Any other exception from the conversion or the call
              // propagates unmapped.
              efServiceSubmit.authenticate(authenticate.getSessionID(), 
                                            authenticate.getSdfURL(), 
                                            authenticate.getServiceID(), 
                                            Axis2BeansAdapter.fromCredentialsBeanArray(authenticate.getCredentials()));
            
        } catch (com.raldanor.server.webservices.InvalidServiceID e){
            throw Axis2BeansAdapter.toInvalidServiceIDBean(e);
        }catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.InvalidCredentials e){
            throw Axis2BeansAdapter.toInvalidCredentialsBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidSDF e){
            throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }
        // Success carries no data. This empty response is reached only when authenticate returned
        // without throwing.
        return new com.raldanor.server.webservices.axis2.beans.AuthenticateResponse();
    }

    /**
     * Retrieves the list of flows for a session 
     * If an empty filter object is used,
     * the totality of submitted flows will be returned.
     */
    public com.raldanor.server.webservices.axis2.beans.GetFlowsResponse getFlows(com.raldanor.server.webservices.axis2.beans.GetFlows getFlows) throws RaldaNorInternalException,InvalidSession
    {
        try {
              // The filter is forwarded without a null check, so how a missing filter or an empty
              // one is read is left entirely to getFlows.
              Flow[] result =   efServiceSubmit.getFlows(getFlows.getSessionID(), 
                                                        getFlows.getFilter());
        
              // A new response bean is built for every call, so requests share no state through
              // this object.
              com.raldanor.server.webservices.axis2.beans.GetFlowsResponse getFlowsResponse = new com.raldanor.server.webservices.axis2.beans.GetFlowsResponse();
            // Create the array of FlowBean
            getFlowsResponse.setGetFlowsReturn(Axis2BeansAdapter.toFlowBeanArray(result));
            return getFlowsResponse;
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }
    }

    /**
     * Retrieves a single service definition
     * The Raw Service is the way the service is actually
     * represented in the underlying XML Server Data
     * Format and it can be retrieved
     * specifing a non-null rawService, which will be
     * filled in by the implementation of the method.
     */
    public com.raldanor.server.webservices.axis2.beans.GetServiceResponse getService(com.raldanor.server.webservices.axis2.beans.GetService getService) throws InvalidServiceID,RaldaNorInternalException,InvalidSession,InvalidSDF
    {
        try {
                // rawService is an in/out buffer: it starts with the caller's text, getService may
                // change it, and its final content is echoed back. A null request field becomes an
                // empty buffer, so null and "" reach getService the same way and the response
                // field is never null.
                StringBuilder rawService = new StringBuilder(getService.getRawService()==null?
                                                             "" : getService.getRawService());
                
                Service result = efServiceSubmit.getService(getService.getSessionID(), 
                                                getService.getSdfURL(), 
                                                getService.getServiceID(), 
                                                rawService);
        
              com.raldanor.server.webservices.axis2.beans.GetServiceResponse getServiceResponse = new com.raldanor.server.webservices.axis2.beans.GetServiceResponse();
        
            // Create the ServiceBean
            getServiceResponse.setGetServiceReturn(Axis2BeansAdapter.toServiceBean(result));
            // This is read after getService returns, so any content it wrote into the buffer is
            // included.
            getServiceResponse.setRawService(rawService.toString());
            return getServiceResponse;
        } catch (com.raldanor.server.webservices.InvalidServiceID e){
            throw Axis2BeansAdapter.toInvalidServiceIDBean(e);
        }catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidSDF e){
            throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }
    }

    /**
     * Retrieves the authority bound to and SDF and Service
     */
    public com.raldanor.server.webservices.axis2.beans.GetAuthorityResponse getAuthority(com.raldanor.server.webservices.axis2.beans.GetAuthority getAuthority) throws InvalidServiceID,RaldaNorInternalException,InvalidSDF
    {
        try {
            
            // No session ID is involved, so this operation cannot raise InvalidSession and its
            // throws clause leaves it out.
            Authority result = efServiceSubmit.getAuthority(getAuthority.getSdfURL(), 
                                                            getAuthority.getServiceID());
        
            com.raldanor.server.webservices.axis2.beans.GetAuthorityResponse getAuthorityResponse = new com.raldanor.server.webservices.axis2.beans.GetAuthorityResponse();
            // Create the AuthorityBean
            getAuthorityResponse.setGetAuthorityReturn(Axis2BeansAdapter.toAuthorityBean(result));
            return getAuthorityResponse;
        } catch (com.raldanor.server.webservices.InvalidServiceID e){
            throw Axis2BeansAdapter.toInvalidServiceIDBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidSDF e){
            throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }
    }

    /**
     * Finds out if a session is authenticated on a certain authority
     */
    public com.raldanor.server.webservices.axis2.beans.IsAuthenticatedResponse isAuthenticated(com.raldanor.server.webservices.axis2.beans.IsAuthenticated isAuthenticated) throws InvalidSession
    {
        try {
            // Only InvalidSession is translated here. The primitive boolean result means the
            // response always carries true or false, never a missing value.
            boolean result = efServiceSubmit.isAuthenticated(isAuthenticated.getSessionID(), 
                                          isAuthenticated.getAuthorityID());
        
            com.raldanor.server.webservices.axis2.beans.IsAuthenticatedResponse isAuthenticatedResponse = new com.raldanor.server.webservices.axis2.beans.IsAuthenticatedResponse();
            isAuthenticatedResponse.setIsAuthenticatedReturn(result);
            return isAuthenticatedResponse;
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }
    }

    /**
     * Retrieves the status for a single flow
     * If a non-null rawStatus is passed
     * the flow status will be returned in
     * raw form, which will then be filled in
     * by the implementation
     */
    public com.raldanor.server.webservices.axis2.beans.GetFlowStatusResponse getFlowStatus(com.raldanor.server.webservices.axis2.beans.GetFlowStatus getFlowStatus) throws InvalidFlowID,RaldaNorInternalException,InvalidSession
    {
        try {
        
            // This follows the same in/out pattern as rawService in getService. Null becomes an
            // empty buffer, and whatever getFlowStatus leaves in it is returned, so the response
            // field is never null.
            StringBuilder rawStatus = new StringBuilder( 
                              getFlowStatus.getRawStatus()== null? 
                              "" : getFlowStatus.getRawStatus());
            
            // The integer status code is passed through untranslated; its meaning is defined by
            // getFlowStatus.
            int result = efServiceSubmit.getFlowStatus(getFlowStatus.getSessionID(), 
                                  getFlowStatus.getFlowID(), 
                                  rawStatus);
        
            com.raldanor.server.webservices.axis2.beans.GetFlowStatusResponse getFlowStatusResponse = new com.raldanor.server.webservices.axis2.beans.GetFlowStatusResponse();
            getFlowStatusResponse.setGetFlowStatusReturn(result);
            getFlowStatusResponse.setRawStatus(rawStatus.toString());
            return getFlowStatusResponse;
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidFlowID e){
            throw Axis2BeansAdapter.toInvalidFlowIDBean(e);
        }
    }

    /**
     * Retrieves the list of file system entities for a single
     * Flow
     * Files and folders are represented together to guarantee
     * a better inter-operability with different filesystems
     * (not all filesystems behave in the same way when
     * dealing with seamless links)
     * The file system entity type can be determined though
     * methods specific to the a certain data model
     * If an empty relative path is specified, the entity list
     * will report the file system entities in the flow home
     * directory
     * A specific place identifier should be passed if the caller
     * is interested in files and folders in one of the
     * additional writable places bound to the flow,
     * besides the home directory
     * To know about available writable places in a flow,
     * use the getFlowPlaces() method
     */
    public com.raldanor.server.webservices.axis2.beans.GetFlowEntitiesResponse getFlowEntities(com.raldanor.server.webservices.axis2.beans.GetFlowEntities getFlowEntities) throws InvalidFlowID,RaldaNorInternalException,InvalidSession
    {
        try {
            
            // relativePath and placeID are not normalised or checked here; path handling and place
            // selection are left to getFlowEntities.
            FlowEntity[] result = efServiceSubmit.getFlowEntities(getFlowEntities.getSessionID(), 
                                       getFlowEntities.getFlowID(), 
                                       getFlowEntities.getRelativePath(), 
                                       getFlowEntities.getPlaceID());
        
              com.raldanor.server.webservices.axis2.beans.GetFlowEntitiesResponse getFlowEntitiesResponse = new com.raldanor.server.webservices.axis2.beans.GetFlowEntitiesResponse();
            // create the array of FlowEntityBean
            getFlowEntitiesResponse.setGetFlowEntitiesReturn(Axis2BeansAdapter.toFlowEntityBeanArray(result));
            return getFlowEntitiesResponse;
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidFlowID e){
            throw Axis2BeansAdapter.toInvalidFlowIDBean(e);
        }
    }

    /**
     * Retrieves the collection of the metadata associated to a
     * flow
     *
     */
    public com.raldanor.server.webservices.axis2.beans.GetFlowMetadataResponse getFlowMetadata(com.raldanor.server.webservices.axis2.beans.GetFlowMetadata getFlowMetadata) throws InvalidFlowID,RaldaNorInternalException,InvalidSession
    {
        try {
            
            FlowMetadata[] result = efServiceSubmit.getFlowMetadata(getFlowMetadata.getSessionID(), 
                                                getFlowMetadata.getFlowID());
              com.raldanor.server.webservices.axis2.beans.GetFlowMetadataResponse getFlowMetadataResponse = new com.raldanor.server.webservices.axis2.beans.GetFlowMetadataResponse();
            // Create the array of FlowMetadataBean
            getFlowMetadataResponse.setGetFlowMetadataReturn(Axis2BeansAdapter.toFlowMetadataBeanArray(result));
            return getFlowMetadataResponse;
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidFlowID e){
            throw Axis2BeansAdapter.toInvalidFlowIDBean(e);
        }
    }

    /**
     * Returns the files and remote path needed to download
     * the file from the Flow using a direct HTTP-based
     * download mechanism
     * This information can be used to initiate
     * a download directly from a browser
     *
     */
    public com.raldanor.server.webservices.axis2.beans.GetFlowFilesResponse getFlowFiles(com.raldanor.server.webservices.axis2.beans.GetFlowFiles getFlowFiles) throws InvalidFlowID,RaldaNorInternalException,InvalidSession
    {
        try {
            
            FlowFile[] result = efServiceSubmit.getFlowFiles(getFlowFiles.getSessionID(),
                                         getFlowFiles.getFlowID());

            com.raldanor.server.webservices.axis2.beans.GetFlowFilesResponse getFlowFilesResponse = new com.raldanor.server.webservices.axis2.beans.GetFlowFilesResponse();
            // Create the array of FlowFileBean
            getFlowFilesResponse.setGetFlowFilesReturn(Axis2BeansAdapter.toFlowFileBeanArray(result)); 
            return getFlowFilesResponse;
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidFlowID e){
            throw Axis2BeansAdapter.toInvalidFlowIDBean(e);
        }
    }

    /**
     * Logs out from the RaldaNor session.
     */
    public com.raldanor.server.webservices.axis2.beans.LogoutResponse logout(com.raldanor.server.webservices.axis2.beans.Logout logout) throws RaldaNorInternalException,InvalidSession
    {
        try {
              // Logout returns nothing. As with authenticate, only the absence of an exception
              // signals success.
              efServiceSubmit.logout(logout.getSessionID());
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }
        return new com.raldanor.server.webservices.axis2.beans.LogoutResponse();
    }

    /**
     * Runs a service
     * The Raw Service is the way the service should be represented
     * (consistently with the SDF)
     * A status object is returned as a result of the operation
     * that can be retrieved specifing a non-null rawStatus
     */
    public com.raldanor.server.webservices.axis2.beans.RunServiceResponse runService(com.raldanor.server.webservices.axis2.beans.RunService runService) throws InvalidServiceOption,InvalidServiceID,RaldaNorInternalException,InvalidSession,InvalidSDF
    {
        try {
            
            // rawStatus follows the same null-to-empty in/out rule as in getFlowStatus. A caller
            // that sends no rawStatus still receives an empty string back.
            StringBuilder rawStatus = new StringBuilder( 
                                runService.getRawStatus()==null?
                                "" : runService.getRawStatus());
            
            Flow result = efServiceSubmit.runService(runService.getSessionID(), 
                                    runService.getSdfURL(), 
                                    runService.getServiceID(), 
                                    com.raldanor.server.webservices.axis2.Axis2BeansAdapter.fromOptionValueBeanArray(runService.getOptions()), 
                                    rawStatus);

            // runService may return no flow. In that case the return element is left null and
            // toFlowBean is called only on a non-null flow. rawStatus is set either way.
            com.raldanor.server.webservices.axis2.beans.RunServiceResponse runServiceResponse = new com.raldanor.server.webservices.axis2.beans.RunServiceResponse();

            // Create the FlowBean
            runServiceResponse.setRunServiceReturn(result !=null?
                                    Axis2BeansAdapter.toFlowBean(result) : null);
            runServiceResponse.setRawStatus(rawStatus.toString());
            
            return runServiceResponse;
        } catch (com.raldanor.server.webservices.InvalidServiceID e){
            throw Axis2BeansAdapter.toInvalidServiceIDBean(e);
        }catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidSDF e){
            throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }catch (com.raldanor.server.webservices.InvalidServiceOption e){
            throw Axis2BeansAdapter.toInvalidServiceOptionBean(e);
        }
    }

    /**
     * Retrieves the list of service definitions
     * The Raw Services is the way the services are actually
     * represented in the underlying XML Server Data
     * Format.
     */
    public com.raldanor.server.webservices.axis2.beans.GetRawServicesResponse getRawServices(com.raldanor.server.webservices.axis2.beans.GetRawServices getRawServices) throws RaldaNorInternalException,InvalidSession,InvalidSDF
    {
         try {
                // The raw services text is returned exactly as given, with no null replacement,
                // unlike the rawService buffer in getService.
                String result = efServiceSubmit.getRawServices(getRawServices.getSessionID(), 
                                               getRawServices.getSdfURL());
        
              com.raldanor.server.webservices.axis2.beans.GetRawServicesResponse getRawServicesResponse = new com.raldanor.server.webservices.axis2.beans.GetRawServicesResponse();
        
                getRawServicesResponse.setGetRawServicesReturn(result);
                return getRawServicesResponse;
            } catch (com.raldanor.server.webservices.InvalidSession e){
                throw Axis2BeansAdapter.toInvalidSessionBean(e);
            }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
                throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
            }catch (com.raldanor.server.webservices.InvalidSDF e){
                throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }
        
    }

    /**
     * Returns the list of available writable places of a flow
     * A place can be thought as a specific directory
     * (in which a session's SDF has writing permissions)
     * usually belonging to the flow home directory
     * The Home Directory is considered to be the default place
     * and is returned with an empty placeID
     *
     */
    public com.raldanor.server.webservices.axis2.beans.GetFlowPlacesResponse getFlowPlaces(com.raldanor.server.webservices.axis2.beans.GetFlowPlaces getFlowPlaces) throws InvalidFlowID,RaldaNorInternalException,InvalidSession
    {
        try {
            
            // Any home-directory entry with an empty placeID comes from getFlowPlaces itself;
            // nothing is added or filtered here.
            FlowPlace[] result = efServiceSubmit.getFlowPlaces(getFlowPlaces.getSessionID(), 
                                                            getFlowPlaces.getFlowID());
        
              com.raldanor.server.webservices.axis2.beans.GetFlowPlacesResponse getFlowPlacesResponse = new com.raldanor.server.webservices.axis2.beans.GetFlowPlacesResponse();
            // Create the array of FlowPlaceBean
            getFlowPlacesResponse.setGetFlowPlacesReturn(Axis2BeansAdapter.toFlowPlaceBeanArray(result));
            return getFlowPlacesResponse;
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidFlowID e){
            throw Axis2BeansAdapter.toInvalidFlowIDBean(e);
        }
    }

    /**
     * runs a service action
     * A status object is returned as a result of the operation
     * that can be retrieved specifing a non-null rawStatus
     */
    public com.raldanor.server.webservices.axis2.beans.RunServiceActionResponse runServiceAction(com.raldanor.server.webservices.axis2.beans.RunServiceAction runServiceAction) throws InvalidServiceOption,InvalidServiceID,RaldaNorInternalException,InvalidSession,InvalidSDF
    {
        try {
             // This uses the same null-to-empty in/out buffer as runService, so the returned
             // rawStatus is never null.
             StringBuilder rawStatus = new StringBuilder( 
                                runServiceAction.getRawStatus()== null? 
                                "" : runServiceAction.getRawStatus()); 
            
            // actionID is forwarded alongside serviceID without any check here.
            Flow result = efServiceSubmit.runServiceAction(runServiceAction.getSessionID(), 
                                     runServiceAction.getSdfURL(), 
                                     runServiceAction.getServiceID(), 
                                     runServiceAction.getActionID(), 
                                     com.raldanor.server.webservices.axis2.Axis2BeansAdapter.fromOptionValueBeanArray(runServiceAction.getOptions()), 
                                     rawStatus);
        
            // As in runService, a null flow yields a null return element while rawStatus is still
            // set. The setter order does not matter because both run before the return.
            com.raldanor.server.webservices.axis2.beans.RunServiceActionResponse runServiceActionResponse = new com.raldanor.server.webservices.axis2.beans.RunServiceActionResponse();
        
            runServiceActionResponse.setRawStatus(rawStatus.toString());
            runServiceActionResponse.setRunServiceActionReturn(result !=null?
                                    Axis2BeansAdapter.toFlowBean(result) : null);
            return runServiceActionResponse;
        } catch (com.raldanor.server.webservices.InvalidServiceID e){
            throw Axis2BeansAdapter.toInvalidServiceIDBean(e);
        }catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidSDF e){
            throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }catch (com.raldanor.server.webservices.InvalidServiceOption e){
            throw Axis2BeansAdapter.toInvalidServiceOptionBean(e);
        }
    
    }

    /**
     * Retrieves the list of service definitions
     */
    public com.raldanor.server.webservices.axis2.beans.GetServicesResponse getServices(com.raldanor.server.webservices.axis2.beans.GetServices getServices) throws RaldaNorInternalException,InvalidSession,InvalidSDF
    {
        try {
            
            // The result goes to toServiceBeanArray as is; no null or empty-array handling happens
            // in this method.
            Service[] result = efServiceSubmit.getServices(getServices.getSessionID(), 
                                      getServices.getSdfURL());
        
             com.raldanor.server.webservices.axis2.beans.GetServicesResponse getServicesResponse = new com.raldanor.server.webservices.axis2.beans.GetServicesResponse();
            // Array of ServiceBean
            getServicesResponse.setGetServicesReturn(Axis2BeansAdapter.toServiceBeanArray(result));

            return getServicesResponse;

        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidSDF e){
            throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }
    }

    /**
     * Creates a new session. This operation is equivalent to an
     * authentication
     */
     public com.raldanor.server.webservices.axis2.beans.InitSessionResponse initSession(com.raldanor.server.webservices.axis2.beans.InitSession initSession) throws InvalidServiceID,InvalidCredentials,RaldaNorInternalException,InvalidSDF
     {
          try {
            
            // This creates the session rather than taking one, so InvalidSession is neither caught
            // nor declared.
            Session result = efServiceSubmit.initSession(initSession.getSdfURL(), 
                                      initSession.getServiceID(), 
                                      com.raldanor.server.webservices.axis2.Axis2BeansAdapter.fromCredentialsBeanArray(initSession.getCredentials()));
        
             com.raldanor.server.webservices.axis2.beans.InitSessionResponse initSessionResponse = new com.raldanor.server.webservices.axis2.beans.InitSessionResponse();
            // create the SessionBean
            initSessionResponse.setInitSessionReturn(Axis2BeansAdapter.toSessionBean(result));
            return initSessionResponse;
        } catch (com.raldanor.server.webservices.InvalidServiceID e){
            throw Axis2BeansAdapter.toInvalidServiceIDBean(e);
        }catch (com.raldanor.server.webservices.InvalidCredentials e){
            throw Axis2BeansAdapter.toInvalidCredentialsBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidSDF e){
            throw Axis2BeansAdapter.toInvalidSDFBean(e);
        }
        
    }

    /**
     * Destroys a flow, meaning that
     * all the files and folders
     * produced by the job execution
     * will be deleted.
     */
    public com.raldanor.server.webservices.axis2.beans.DestroyFlowResponse destroyFlow(com.raldanor.server.webservices.axis2.beans.DestroyFlow destroyFlow) throws InvalidFlowID,RaldaNorInternalException,InvalidSession
    {
         try {
              // Per the contract above, this deletes the flow's files. The empty response is
              // reached only if destroyFlow did not throw.
              efServiceSubmit.destroyFlow(destroyFlow.getSessionID(), 
                               destroyFlow.getFlowID());
        } catch (com.raldanor.server.webservices.InvalidSession e){
            throw Axis2BeansAdapter.toInvalidSessionBean(e);
        }catch (com.raldanor.server.webservices.RaldaNorInternalException e){
            throw Axis2BeansAdapter.toRaldaNorInternalExceptionBean(e);
        }catch (com.raldanor.server.webservices.InvalidFlowID e){
            throw Axis2BeansAdapter.toInvalidFlowIDBean(e);
        }
       return new com.raldanor.server.webservices.axis2.beans.DestroyFlowResponse();
    }
    
    
}
