/*
 * Maps a schema type, given as a namespace URI plus a local type name, to the bean class that
 * reads it. It returns whatever that class's Factory.parse builds from the reader, which is handed
 * on unchanged. Only the urn:RaldaNorWS namespace is recognised. The supported type names are
 * tested one after another with exact string equality, and the first match parses. Any other pair
 * ends in an ADBException that names both parts.
 */
package com.raldanor.server.webservices.axis2.beans;

public class ExtensionMapper {

    /**
     * Get mapped type object.
     * 
     * @param namespaceURI
     *            the namespace URI
     * @param typeName
     *            the type name
     * @param reader
     *            the reader
     * @return the object
     * @throws Exception
     *             the exception
     */
    public static Object getTypeObject(String namespaceURI, String typeName, javax.xml.stream.XMLStreamReader reader)
            throws Exception {

        // Because the literal comes first in each equals, a null namespaceURI or typeName fails
        // every test and falls through to the exception instead of raising a NullPointerException.
        // The order of the checks does not matter, because all the names are distinct.
        if ("urn:RaldaNorWS".equals(namespaceURI) && "Authority".equals(typeName)) {
            return Authority.Factory.parse(reader);
        }

        // There is no import, so these simple names resolve to classes in this beans package, not
        // to the same-named exception classes in the parent package.
        if ("urn:RaldaNorWS".equals(namespaceURI) && "InvalidServiceOption".equals(typeName)) {
            return InvalidServiceOption.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "OptionDescription".equals(typeName)) {
            return OptionDescription.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "FlowMetadata".equals(typeName)) {
            return FlowMetadata.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "Action".equals(typeName)) {
            return Action.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "FlowFile".equals(typeName)) {
            return FlowFile.Factory.parse(reader);
        }

        // Flow matches only the exact name, so FlowFile, FlowEntity, FlowMetadata and FlowPlace
        // never reach this branch by prefix.
        if ("urn:RaldaNorWS".equals(namespaceURI) && "Flow".equals(typeName)) {
            return Flow.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "FlowEntity".equals(typeName)) {
            return FlowEntity.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "RaldaNorWSExceptionBase".equals(typeName)) {
            return RaldaNorWSExceptionBase.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "FlowPlace".equals(typeName)) {
            return FlowPlace.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "InvalidCredentials".equals(typeName)) {
            return InvalidCredentials.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "ChoiceDescription".equals(typeName)) {
            return ChoiceDescription.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "Service".equals(typeName)) {
            return Service.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "InvalidServiceID".equals(typeName)) {
            return InvalidServiceID.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "InvalidFlowID".equals(typeName)) {
            return InvalidFlowID.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "InvalidSDF".equals(typeName)) {
            return InvalidSDF.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "Session".equals(typeName)) {
            return Session.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "Credentials".equals(typeName)) {
            return Credentials.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "InvalidSession".equals(typeName)) {
            return InvalidSession.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "RaldaNorInternalException".equals(typeName)) {
            return RaldaNorInternalException.Factory.parse(reader);
        }

        if ("urn:RaldaNorWS".equals(namespaceURI) && "OptionValue".equals(typeName)) {
            return OptionValue.Factory.parse(reader);
        }

        // This is reached when the namespace is not urn:RaldaNorWS or the type name is not listed.
        // With null inputs, concatenation makes the message read "Unsupported type null null".
        throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);
    }

}
