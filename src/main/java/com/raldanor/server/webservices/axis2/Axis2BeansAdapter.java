/*
 * Converts objects between the internal webservice model and the Axis2 beans package, copying
 * fields one by one into newly created objects. The to* methods build beans for responses, and
 * array helpers wrap per-element converters, nesting where a bean holds other beans: Service to
 * Action and OptionDescription to ChoiceDescription, and Authority to Credentials. The from*
 * methods go the other way, for incoming credentials and option values. The exception methods turn
 * internal exceptions into exceptions of this package that carry a numbered Fault wrapper around a
 * bean. Every method is static and keeps no state, so calls may come in any order.
 */
package com.raldanor.server.webservices.axis2;

import com.raldanor.server.webservices.OptionValue;
import com.raldanor.server.webservices.axis2.beans.Action;
import com.raldanor.server.webservices.axis2.beans.Authority;
import com.raldanor.server.webservices.axis2.beans.ChoiceDescription;
import com.raldanor.server.webservices.axis2.beans.Credentials;
import com.raldanor.server.webservices.axis2.beans.Fault;
import com.raldanor.server.webservices.axis2.beans.Fault1;
import com.raldanor.server.webservices.axis2.beans.Fault2;
import com.raldanor.server.webservices.axis2.beans.Fault3;
import com.raldanor.server.webservices.axis2.beans.Fault4;
import com.raldanor.server.webservices.axis2.beans.Fault5;
import com.raldanor.server.webservices.axis2.beans.Fault6;
import com.raldanor.server.webservices.axis2.beans.Flow;
import com.raldanor.server.webservices.axis2.beans.FlowEntity;
import com.raldanor.server.webservices.axis2.beans.FlowFile;
import com.raldanor.server.webservices.axis2.beans.FlowMetadata;
import com.raldanor.server.webservices.axis2.beans.FlowPlace;
import com.raldanor.server.webservices.axis2.beans.OptionDescription;
import com.raldanor.server.webservices.axis2.beans.Service;
import com.raldanor.server.webservices.axis2.beans.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an helper class that transfers data from the internal of the RaldaNor webservices
 * and the corresponding Axis2 beans.
 * 
 */
public class Axis2BeansAdapter {

	/**
	 * Only the array reference is null-checked. A null array gives a zero-length array, never
	 * null. Elements are converted in input order, one bean per element, and each is passed to
	 * toCredentialsBean as it is, with no null check. Every array helper in this class follows the
	 * same pattern.
	 */
	private static Credentials[] toCredentialsBeanArray(com.raldanor.server.webservices.Credentials[] credentials) {
		List<Credentials> credentialsBeanList = new ArrayList<Credentials>();
		if(credentials != null)
			for(com.raldanor.server.webservices.Credentials credential : credentials) 
				credentialsBeanList.add(toCredentialsBean(credential));
		// Passing a typed empty array makes toArray allocate a result of the right length whose
		// runtime type is Credentials[] rather than Object[].
		return credentialsBeanList.toArray(new Credentials[]{});
	}

	
	/**
	 * Copies name, description, type and value. fromCredentialsBean copies the same four fields in
	 * the other direction.
	 */
	private static Credentials toCredentialsBean(com.raldanor.server.webservices.Credentials credential) {
		Credentials credentialsBean = new Credentials();
		credentialsBean.setName(credential.getName());
		credentialsBean.setDescription(credential.getDescription());
		credentialsBean.setType(credential.getType());
		credentialsBean.setValue(credential.getValue());
		return credentialsBean;
	}


	/**
	 * Same null and order rules as toCredentialsBeanArray. For example, null gives length 0, and
	 * three flows give three beans in the same order.
	 */
	static Flow[] toFlowBeanArray(com.raldanor.server.webservices.Flow[] flows) {
		List<Flow> flowBeanList = new ArrayList<Flow>();
		if(flows != null)
			for(com.raldanor.server.webservices.Flow flow : flows) 
				flowBeanList.add(toFlowBean(flow));
		return flowBeanList.toArray(new Flow[]{});
	}

	
	/**
	 * Only id, name, creation time and expiration time reach the bean; nothing else from the flow
	 * is copied.
	 */
	static Flow toFlowBean(com.raldanor.server.webservices.Flow flow) {
		Flow flowBean = new Flow();
		flowBean.setId(flow.getId());
		flowBean.setName(flow.getName());
		flowBean.setCreationTime(flow.getCreationTime());
		flowBean.setExpirationTime(flow.getExpirationTime());
		return flowBean;
	}


	static Service[] toServiceBeanArray(com.raldanor.server.webservices.Service[] services) {
		List<Service> serviceBeanList = new ArrayList<Service>();
		if(services != null)
			for(com.raldanor.server.webservices.Service service : services) 
				serviceBeanList.add(toServiceBean(service));
		return serviceBeanList.toArray(new Service[]{});
	}


	/**
	 * Actions and options go through their own array converters. A service whose getActions
	 * returns null therefore still gets a zero-length Action array, not null.
	 */
	static Service toServiceBean(com.raldanor.server.webservices.Service service) {
		Service serviceBean = new Service();
		serviceBean.setId(service.getId());
		serviceBean.setName(service.getName());
		serviceBean.setActions(toActionBeanArray(service.getActions()));
		// Each option in turn converts its choices, so this call converts two levels of nested
		// beans.
		serviceBean.setOptions(toOptionDescriptionBeanArray(service.getOptions()));
		serviceBean.setSdf(service.getSdf());
		serviceBean.setDescription(service.getDescription());
		return serviceBean;
	}


	static Action[] toActionBeanArray(com.raldanor.server.webservices.Action[] actions) {
		ArrayList<Action> actionBeanList = new ArrayList<Action>();
		if(actions != null)
			for(com.raldanor.server.webservices.Action action : actions) 
				actionBeanList.add(toActionBean(action));
		return actionBeanList.toArray(new Action[]{});
	}


	/**
	 * Copies id, encoding, result type and label.
	 */
	private static Action toActionBean(com.raldanor.server.webservices.Action action) {
		Action actionBean = new Action();
		actionBean.setId(action.getId());
		actionBean.setEncoding(action.getEncoding());
		actionBean.setResultType((action.getResultType()));
		actionBean.setLabel(action.getLabel());
		return actionBean;
	}


	private static OptionDescription[] toOptionDescriptionBeanArray(com.raldanor.server.webservices.OptionDescription[] optionDescriptions) {
		List<OptionDescription> optionDescriptionBeanList = new ArrayList<OptionDescription>();
		if(optionDescriptions != null)
			for(com.raldanor.server.webservices.OptionDescription optionDescription : optionDescriptions) 
				optionDescriptionBeanList.add(toOptionDescriptionBean(optionDescription));
		return optionDescriptionBeanList.toArray(new OptionDescription[]{});
	}


	/**
	 * The boolean multi flag is read through isMulti, and the choices list is converted
	 * recursively into ChoiceDescription beans.
	 */
	private static OptionDescription toOptionDescriptionBean(com.raldanor.server.webservices.OptionDescription optionDescription) {
		OptionDescription optionDescriptionBean = new OptionDescription();
		optionDescriptionBean.setId(optionDescription.getId());
		optionDescriptionBean.setDefaultValue(optionDescription.getDefaultValue());
		optionDescriptionBean.setExtra(optionDescription.getExtra());
		optionDescriptionBean.setLabel(optionDescription.getLabel());
		// Null choices become a zero-length array through the array helper's null rule.
		optionDescriptionBean.setChoices(toChoiceDescriptionBeanArray(optionDescription.getChoices()));
		optionDescriptionBean.setMode(optionDescription.getMode());
		optionDescriptionBean.setMulti(optionDescription.isMulti());
		optionDescriptionBean.setType(optionDescription.getType());
		return optionDescriptionBean;
	}


	private static ChoiceDescription[] toChoiceDescriptionBeanArray(com.raldanor.server.webservices.ChoiceDescription[] choiceDescriptions) {
		List<ChoiceDescription> choiceDescriptionBeanList = new ArrayList<ChoiceDescription>();
		if(choiceDescriptions != null)
			for(com.raldanor.server.webservices.ChoiceDescription choiceDescription : choiceDescriptions) 
				choiceDescriptionBeanList.add(toChoiceDescriptionBean(choiceDescription));
		return choiceDescriptionBeanList.toArray(new ChoiceDescription[]{});
	}


	/**
	 * Copies value, label and the selected flag.
	 */
	private static ChoiceDescription toChoiceDescriptionBean(com.raldanor.server.webservices.ChoiceDescription choiceDescription) {
		ChoiceDescription choiceDescriptionBean = new ChoiceDescription();
		choiceDescriptionBean.setValue(choiceDescription.getValue());
		choiceDescriptionBean.setLabel(choiceDescription.getLabel());
		choiceDescriptionBean.setSelected(choiceDescription.isSelected());
		return choiceDescriptionBean;
	}


	/**
	 * Credentials go through toCredentialsBeanArray, so an authority with null credentials yields
	 * a zero-length Credentials array in the bean.
	 */
	static Authority toAuthorityBean(com.raldanor.server.webservices.Authority authority) {
		Authority authorityBean = new Authority();
		authorityBean.setId(authority.getId());
		authorityBean.setName(authority.getName());
		authorityBean.setCredentials(toCredentialsBeanArray(authority.getCredentials()));
		authorityBean.setDescription(authority.getDescription());
		return authorityBean;
	}


	/**
	 * Used for listing entries. Follows the same null and order rules as the other array helpers.
	 */
	static FlowEntity[] toFlowEntityBeanArray(com.raldanor.server.webservices.FlowEntity[] flowEntities) {
		List<FlowEntity> flowEntityBeanList = new ArrayList<FlowEntity>();
		if(flowEntities != null)
			for(com.raldanor.server.webservices.FlowEntity flowEntity : flowEntities) 
				flowEntityBeanList.add(toFlowEntityBean(flowEntity));
		return flowEntityBeanList.toArray(new FlowEntity[]{});
	}


	/**
	 * Copies name, the file flag read through isFile, path, size, timestamp and url.
	 */
	private static FlowEntity toFlowEntityBean(com.raldanor.server.webservices.FlowEntity flowEntity) {
		FlowEntity flowEntityBean = new FlowEntity();
		flowEntityBean.setName(flowEntity.getName());
		flowEntityBean.setFile(flowEntity.isFile());
		flowEntityBean.setPath(flowEntity.getPath());
		flowEntityBean.setSize(flowEntity.getSize());
		flowEntityBean.setTimestamp(flowEntity.getTimestamp());
		flowEntityBean.setUrl(flowEntity.getUrl());
		return flowEntityBean;
	}


	/**
	 * Same pattern, producing one name/value bean per metadata entry.
	 */
	static FlowMetadata[] toFlowMetadataBeanArray(com.raldanor.server.webservices.FlowMetadata[] flowMetadataArray) {
		List<FlowMetadata> flowMetadataBeanList = new ArrayList<FlowMetadata>();
		if(flowMetadataArray != null)
			for(com.raldanor.server.webservices.FlowMetadata flowMetadata : flowMetadataArray) 
				flowMetadataBeanList.add(toFlowMetadataBean(flowMetadata));
		return flowMetadataBeanList.toArray(new FlowMetadata[]{});
	}


	private static FlowMetadata toFlowMetadataBean(com.raldanor.server.webservices.FlowMetadata flowMetadata) {
		FlowMetadata flowMetadataBean = new FlowMetadata();
		flowMetadataBean.setName(flowMetadata.getName());
		flowMetadataBean.setValue(flowMetadata.getValue());
		return flowMetadataBean;
	}


	/**
	 * Same pattern; each FlowFile bean gets name, size, timestamp and url, but no path.
	 */
	static FlowFile[] toFlowFileBeanArray(com.raldanor.server.webservices.FlowFile[] flowFiles) {
		List<FlowFile> flowFileBeanList = new ArrayList<FlowFile>();
		if(flowFiles != null)
			for(com.raldanor.server.webservices.FlowFile flowFile : flowFiles) 
				flowFileBeanList.add(toFlowFileBean(flowFile));
		return flowFileBeanList.toArray(new FlowFile[]{});
	}


	private static FlowFile toFlowFileBean(com.raldanor.server.webservices.FlowFile flowFile) {
		FlowFile flowFileBean = new FlowFile();
		flowFileBean.setName(flowFile.getName());
		flowFileBean.setSize(flowFile.getSize());
		flowFileBean.setTimestamp(flowFile.getTimestamp());
		flowFileBean.setUrl(flowFile.getUrl());
		return flowFileBean;
	}


	/**
	 * Same pattern; each place is reduced to its name and id.
	 */
	static FlowPlace[] toFlowPlaceBeanArray(com.raldanor.server.webservices.FlowPlace[] flowPlaces) {
		List<FlowPlace> flowPlaceBeanList = new ArrayList<FlowPlace>();
		if(flowPlaces != null)
			for(com.raldanor.server.webservices.FlowPlace flowPlace : flowPlaces) 
				flowPlaceBeanList.add(toFlowPlaceBean(flowPlace));
		return flowPlaceBeanList.toArray(new FlowPlace[]{});
	}


	private static FlowPlace toFlowPlaceBean(com.raldanor.server.webservices.FlowPlace flowPlace) {
		FlowPlace flowPlaceBean = new FlowPlace();
		flowPlaceBean.setName(flowPlace.getName());
		flowPlaceBean.setId(flowPlace.getId());
		return flowPlaceBean;
	}


	/**
	 * Only id and upload URL are copied. There is no array variant, because a single session is
	 * converted at a time.
	 */
	static Session toSessionBean(com.raldanor.server.webservices.Session session) {
		Session sessionBean = new Session();
		sessionBean.setId(session.getId());
		sessionBean.setUploadURL(session.getUploadURL());
		return sessionBean;
	}

	
	/**
	 * Inbound direction, from Axis2 beans to internal Credentials, with the same null-array rule.
	 * The result is a new internal object, separate from the beans.
	 */
	static com.raldanor.server.webservices.Credentials[] fromCredentialsBeanArray(Credentials[] credentialsBeanArray) {
		List<com.raldanor.server.webservices.Credentials> credentialsList = new ArrayList<com.raldanor.server.webservices.Credentials>();
		if(credentialsBeanArray != null)
			for(Credentials credentialsBean : credentialsBeanArray) 
				credentialsList.add(fromCredentialsBean(credentialsBean));
		return credentialsList.toArray(new com.raldanor.server.webservices.Credentials[]{});
	}

	private static com.raldanor.server.webservices.Credentials fromCredentialsBean(
			Credentials credentialsBean) {
		com.raldanor.server.webservices.Credentials credentials = new com.raldanor.server.webservices.Credentials();
		credentials.setName(credentialsBean.getName());
		credentials.setDescription(credentialsBean.getDescription());
		credentials.setType(credentialsBean.getType());
		credentials.setValue(credentialsBean.getValue());
		return credentials;
	}


	
	/**
	 * Converts incoming option values from the Axis2 OptionValue bean to the internal OptionValue
	 * imported at the top of the file. A null array yields an empty one.
	 */
	static OptionValue[] fromOptionValueBeanArray(com.raldanor.server.webservices.axis2.beans.OptionValue[] options) {
		List<OptionValue> optionValueList = new ArrayList<OptionValue>();
		if(options != null)
			for(com.raldanor.server.webservices.axis2.beans.OptionValue optionValueBean : options) 
				optionValueList.add(fromOptionValueBean(optionValueBean));
		return optionValueList.toArray(new OptionValue[]{});
	}


	/**
	 * Id and attachment are always copied. The bean's getAttachment becomes the internal
	 * attachment, and toOptionValueBean reads it back through isAttachment.
	 */
	private static OptionValue fromOptionValueBean(
			com.raldanor.server.webservices.axis2.beans.OptionValue optionValueBean) {
		OptionValue optionValue = new OptionValue();
		optionValue.setId(optionValueBean.getId());
		optionValue.setAttachment(optionValueBean.getAttachment());
		// Values are copied only when the bean reports them as specified. Otherwise the internal
		// object keeps whatever values its constructor left.
		if (optionValueBean.isValuesSpecified()) {
			optionValue.setValues(optionValueBean.getValues());
		}
		return optionValue;
	}


	/**
	 * Returns the exception rather than throwing it, so the caller throws the result. The internal
	 * output and exception message go into a bean, the bean is wrapped in Fault2, and the wrapper
	 * is attached to a new exception of this package.
	 */
	static RaldaNorInternalException toRaldaNorInternalExceptionBean(com.raldanor.server.webservices.RaldaNorInternalException e){
        com.raldanor.server.webservices.axis2.beans.RaldaNorInternalException efInternalExceptionBean = new com.raldanor.server.webservices.axis2.beans.RaldaNorInternalException();
        efInternalExceptionBean.setOutput(e.getOutput());
        efInternalExceptionBean.setExceptionMessage(e.getExceptionMessage());
        Fault2 fault = new Fault2();
        fault.setFault2(efInternalExceptionBean);
        // Two texts are carried. getMessage becomes the Java exception message, while
        // getExceptionMessage travels inside the fault bean.
        RaldaNorInternalException efInternalException = new RaldaNorInternalException(e.getMessage());
        efInternalException.setFaultMessage(fault);
        return efInternalException;
   }


    /**
     * Same pattern as toRaldaNorInternalExceptionBean, with Fault1 as the wrapper.
     */
    static InvalidServiceID toInvalidServiceIDBean(com.raldanor.server.webservices.InvalidServiceID e){
        com.raldanor.server.webservices.axis2.beans.InvalidServiceID invalidServiceIDBean = new com.raldanor.server.webservices.axis2.beans.InvalidServiceID();
        invalidServiceIDBean.setServiceID(e.getServiceID());
        invalidServiceIDBean.setExceptionMessage(e.getExceptionMessage());
        Fault1 fault = new Fault1();
        fault.setFault1(invalidServiceIDBean);
        InvalidServiceID invalidServiceID = new InvalidServiceID(e.getMessage());
        invalidServiceID.setFaultMessage(fault);
        return invalidServiceID;
    }


    /**
     * Same pattern as the method above, with Fault3 wrapping a bean that carries the session id
     * and exception message.
     */
    static InvalidSession toInvalidSessionBean(com.raldanor.server.webservices.InvalidSession e){
        com.raldanor.server.webservices.axis2.beans.InvalidSession invalidSessionBean = new com.raldanor.server.webservices.axis2.beans.InvalidSession();
        invalidSessionBean.setSessionID(e.getSessionID());
        invalidSessionBean.setExceptionMessage(e.getExceptionMessage());
        Fault3 fault = new Fault3();
        fault.setFault3(invalidSessionBean);
        InvalidSession invalidSession = new InvalidSession(e.getMessage());
        invalidSession.setFaultMessage(fault);
        return invalidSession;
    }


    /**
     * Same pattern with Fault4. The offending credentials are converted through
     * toCredentialsBeanArray, so null credentials arrive in the bean as an empty array.
     */
    static InvalidCredentials toInvalidCredentialsBean(com.raldanor.server.webservices.InvalidCredentials e){
        com.raldanor.server.webservices.axis2.beans.InvalidCredentials invalidCredentialsBean = new com.raldanor.server.webservices.axis2.beans.InvalidCredentials();
        invalidCredentialsBean.setCredentials(toCredentialsBeanArray(e.getCredentials()));
        invalidCredentialsBean.setExceptionMessage(e.getExceptionMessage());
        Fault4 fault = new Fault4();
        fault.setFault4(invalidCredentialsBean);
        InvalidCredentials invalidCredentials = new InvalidCredentials(e.getMessage());
        invalidCredentials.setFaultMessage(fault);
        return invalidCredentials;
    }


    /**
     * Same pattern, but the wrapper here is the unnumbered Fault class. The bean carries the
     * sdfURL.
     */
    static InvalidSDF toInvalidSDFBean(com.raldanor.server.webservices.InvalidSDF e){
        com.raldanor.server.webservices.axis2.beans.InvalidSDF invalidSdfBean = new com.raldanor.server.webservices.axis2.beans.InvalidSDF();
        invalidSdfBean.setSdfURL(e.getSdfURL());
        invalidSdfBean.setExceptionMessage(e.getExceptionMessage());
        Fault fault = new Fault();
        fault.setFault(invalidSdfBean);
        InvalidSDF invalidSDF = new InvalidSDF(e.getMessage());
        invalidSDF.setFaultMessage(fault);
        return invalidSDF;
    }


    /**
     * Same pattern with Fault6, carrying the flow id.
     */
    static InvalidFlowID toInvalidFlowIDBean(com.raldanor.server.webservices.InvalidFlowID e){
        com.raldanor.server.webservices.axis2.beans.InvalidFlowID invalidFlowIDBean = new com.raldanor.server.webservices.axis2.beans.InvalidFlowID();
        invalidFlowIDBean.setFlowID(e.getFlowID());
        invalidFlowIDBean.setExceptionMessage(e.getExceptionMessage());
        Fault6 fault = new Fault6();
        fault.setFault6(invalidFlowIDBean);
        InvalidFlowID invalidFlowID = new InvalidFlowID(e.getMessage());
        invalidFlowID.setFaultMessage(fault);
        return invalidFlowID;
    }


    /**
     * Same pattern with Fault5. The invalid option is converted back into an Axis2 OptionValue
     * bean, so it reaches the bean in the same form it had on the way in.
     */
    static InvalidServiceOption toInvalidServiceOptionBean(com.raldanor.server.webservices.InvalidServiceOption e){
        com.raldanor.server.webservices.axis2.beans.InvalidServiceOption invalidServiceOptionBean = new com.raldanor.server.webservices.axis2.beans.InvalidServiceOption();
        invalidServiceOptionBean.setInvalidOption(toOptionValueBean(e.getInvalidOption()));
        invalidServiceOptionBean.setExceptionMessage(e.getExceptionMessage());
        Fault5 fault = new Fault5();
        fault.setFault5(invalidServiceOptionBean);
        InvalidServiceOption invalidServiceOption = new InvalidServiceOption(e.getMessage());
        invalidServiceOption.setFaultMessage(fault);
        return invalidServiceOption;
    }

    /**
     * Unlike fromOptionValueBean, this sets values unconditionally: whatever getValues returns is
     * passed to setValues. The attachment flag is read through isAttachment.
     */
    private static com.raldanor.server.webservices.axis2.beans.OptionValue toOptionValueBean(OptionValue optionValue){
    	com.raldanor.server.webservices.axis2.beans.OptionValue optionValueBean = new com.raldanor.server.webservices.axis2.beans.OptionValue();
    	optionValueBean.setId(optionValue.getId());
    	optionValueBean.setAttachment(optionValue.isAttachment());
    	optionValueBean.setValues(optionValue.getValues());
    	return optionValueBean;
    }

}
