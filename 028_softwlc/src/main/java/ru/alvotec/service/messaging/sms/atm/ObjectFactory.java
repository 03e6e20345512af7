package ru.alvotec.service.messaging.sms.atm;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the ru.alvotec.service.messaging.sms.atm
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * These names must match the namespace and element names in the XmlElementDecl annotations
     * below, or the wrapped elements will not map to the declared XML elements.
     */
    private final static QName _SendRequest_QNAME = new QName(
            "http://www.alvotec.ru/service/messaging/sms/atm", "sendRequest");
    private final static QName _SendResponse_QNAME = new QName(
            "http://www.alvotec.ru/service/messaging/sms/atm",
            "sendResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * ru.alvotec.service.messaging.sms.atm
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SendResponseType }
     */
    public SendResponseType createSendResponseType() {
        return new SendResponseType();
    }

    /**
     * Create an instance of {@link SendRequestType }
     */
    public SendRequestType createSendRequestType() {
        return new SendRequestType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link SendRequestType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.alvotec.ru/service/messaging/sms/atm", name = "sendRequest")
    public JAXBElement<SendRequestType> createSendRequest(SendRequestType value) {
        // The null scope marks a global element, so the wrapper serializes as a top-level
        // sendRequest element in the service namespace.
        return new JAXBElement<SendRequestType>(_SendRequest_QNAME,
                SendRequestType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link SendResponseType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.alvotec.ru/service/messaging/sms/atm", name = "sendResponse")
    public JAXBElement<SendResponseType> createSendResponse(SendResponseType value) {
        // Same global-scope wrapping as sendRequest; a root element is needed because the type
        // class alone carries no XmlRootElement.
        return new JAXBElement<SendResponseType>(_SendResponse_QNAME,
                SendResponseType.class, null, value);
    }

}
