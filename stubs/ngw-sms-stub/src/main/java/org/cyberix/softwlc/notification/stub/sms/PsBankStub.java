package org.cyberix.softwlc.notification.stub.sms;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.Endpoint;

/**
 * Stand-in for PsBank's SOAP SMS service (psbank.conf): a JAX-WS endpoint at the root of
 * http://127.0.0.1:&lt;port&gt;/ with the service, port type and document/literal bare "send"
 * operation that the gateway's generated client expects; its WSDL is served at
 * http://127.0.0.1:&lt;port&gt;/?wsdl. A request needs a receiver in international format (+digits),
 * a sender and a text; the answer carries returnCode 0 and the new message id, or a non-zero code
 * and the reason. Arguments: [port], default 8091 (0 takes a free port); it prints
 * "PSBANK &lt;port&gt;".
 */
public final class PsBankStub implements Closeable {
    static final String NS = "http://www.alvotec.ru/service/messaging/sms/atm";

    private final HttpServer server;
    private final Endpoint endpoint;
    private final SmsEndpoint service = new SmsEndpoint();

    public PsBankStub(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        endpoint = Endpoint.create(service);
        endpoint.publish(server.createContext("/"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Sms> received() {
        return service.received;
    }

    @Override
    public void close() {
        endpoint.stop();
        server.stop(0);
    }

    @WebService(name = "ru.alvotec.application.messaging.sms.SmsEndpoint", targetNamespace = NS,
            serviceName = "ru.alvotec.application.messaging.sms.SmsEndpointService",
            portName = "ru.alvotec.application.messaging.sms.SmsEndpointSoap11")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public static class SmsEndpoint {
        private final List<Sms> received = new CopyOnWriteArrayList<>();
        private final AtomicLong ids = new AtomicLong();

        @WebMethod
        @WebResult(name = "sendResponse", targetNamespace = NS, partName = "sendResponse")
        public SendResponseType send(@WebParam(name = "sendRequest", targetNamespace = NS, partName = "sendRequest")
                                     SendRequestType request) {
            SendResponseType response = new SendResponseType();
            if (request.receiverNumber == null || !request.receiverNumber.matches("\\+\\d{10,15}")) {
                response.returnCode = 2;
                response.returnDescription = "Receiver must be in international format: " + request.receiverNumber;
            } else if (request.senderNumber == null || request.senderNumber.isEmpty()) {
                response.returnCode = 3;
                response.returnDescription = "Sender is required";
            } else if (request.messageText == null || request.messageText.isEmpty()) {
                response.returnCode = 4;
                response.returnDescription = "Message text is required";
            } else {
                received.add(new Sms("psbank", request.receiverNumber, request.messageText));
                System.out.println("SMS psbank " + request.receiverNumber + " " + request.messageText);
                response.returnDescription = "Accepted, id " + ids.incrementAndGet();
            }
            return response;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "SendRequestType", namespace = NS, propOrder = {"receiverNumber", "senderNumber", "messageText"})
    public static class SendRequestType {
        String receiverNumber;
        String senderNumber;
        String messageText;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "SendResponseType", namespace = NS, propOrder = {"returnCode", "returnDescription"})
    public static class SendResponseType {
        int returnCode;
        String returnDescription;
    }

    public static void main(String[] args) throws Exception {
        PsBankStub stub = new PsBankStub(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("PSBANK " + stub.getPort());
        Thread.currentThread().join();
    }
}
