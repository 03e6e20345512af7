/*
 * Builds a RADIUS NBI SOAP port from a WSDL URL and configures it before first use. Optional
 * connect and request timeouts go into the port's request context, and a SOAP handler is appended
 * to its handler chain. That handler stamps every outgoing message with a WS-Security
 * UsernameToken holding the login and password, plus a ws-i18n locale header when a locale was
 * given. The configured port is then handed out through getPort.
 */
package org.cyberix.radius.nbi.client;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.RadiusNbiServiceLocator;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;

/**
 * Client of the RADIUS NBI SOAP service: the port of the WSDL at the given URL, whose requests
 * carry the WS-Security UsernameToken of the login (and, when a locale is given, the ws-i18n
 * locale header). Timeouts are in milliseconds.
 */
public class RadiusNbiClient {
    private static final String NS_WSSE =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String NS_I18N = "http://www.w3.org/2005/09/ws-i18n";
    /**
     * These request-context keys are the timeout properties of the JAX-WS reference
     * implementation, with values in milliseconds.
     */
    private static final String CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";
    private static final String REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";

    private final RadiusNbiServicePortType port;

    public RadiusNbiClient(URL wsdl, String login, String password, Logger logger) throws IOException {
        // Passes a null locale and null timeouts, so no timeout key is set and the runtime's
        // defaults apply.
        this(wsdl, login, password, null, logger, null, null);
    }

    public RadiusNbiClient(URL wsdl, String login, String password, Logger logger, int connectionTimeout,
            int requestTimeout) throws IOException {
        // The int arguments are boxed, so both timeouts are always put into the request context, 0
        // included.
        this(wsdl, login, password, null, logger, connectionTimeout, requestTimeout);
    }

    public RadiusNbiClient(URL wsdl, String login, String password, Locale locale, Logger logger,
            Integer connectionTimeout, Integer requestTimeout) throws IOException {
        try {
            // A WSDL that cannot be fetched or parsed surfaces as WebServiceException; it is
            // logged and rethrown as IOException, so callers handle one checked type.
            port = new RadiusNbiServiceLocator(wsdl).getRadiusNbiServiceHttpSoap11Endpoint();
        } catch (WebServiceException e) {
            logger.error("RADIUS NBI WSDL {} is not readable", wsdl, e);
            throw new IOException("RADIUS NBI WSDL " + wsdl + " is not readable", e);
        }
        // The generated port is a BindingProvider proxy, which gives access to its request context
        // and binding.
        BindingProvider provider = (BindingProvider) port;
        Map<String, Object> context = provider.getRequestContext();
        if (connectionTimeout != null) {
            context.put(CONNECT_TIMEOUT, connectionTimeout);
        }
        if (requestTimeout != null) {
            context.put(REQUEST_TIMEOUT, requestTimeout);
        }
        // getHandlerChain returns a copy, so the handler is added to that copy, and the chain must
        // be set back for the handler to take effect.
        @SuppressWarnings("rawtypes")
        List<Handler> chain = provider.getBinding().getHandlerChain();
        chain.add(new HeaderHandler(login, password, locale));
        provider.getBinding().setHandlerChain(chain);
        logger.debug("RADIUS NBI client of {} for {}", wsdl, login);
    }

    public RadiusNbiServicePortType getPort() {
        return port;
    }

    /** Adds the UsernameToken (and locale) header to every outgoing request. */
    private static final class HeaderHandler implements SOAPHandler<SOAPMessageContext> {
        private final String login;
        private final String password;
        private final Locale locale;

        private HeaderHandler(String login, String password, Locale locale) {
            this.login = login;
            this.password = password;
            this.locale = locale;
        }

        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            // Inbound replies pass through unchanged; only messages this client sends get the
            // headers. Returning true lets the chain continue.
            if (!Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
                return true;
            }
            try {
                SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
                // Reuses a header element if one already exists, so the Security block is added
                // beside its current contents.
                SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();
                SOAPElement token = header.addChildElement("Security", "wsse", NS_WSSE)
                        .addChildElement("UsernameToken", "wsse");
                token.addChildElement("Username", "wsse").addTextNode(login);
                token.addChildElement("Password", "wsse").addTextNode(password);
                if (locale != null) {
                    header.addChildElement("international", "i18n", NS_I18N)
                            .addChildElement("locale", "i18n").addTextNode(locale.toLanguageTag());
                }
                // Commits the edited envelope to the message so the added headers are sent.
                context.getMessage().saveChanges();
            } catch (SOAPException e) {
                // Wrapping the error in WebServiceException aborts the call, so no request goes
                // out without the header.
                throw new WebServiceException("Cannot add the WS-Security header", e);
            }
            return true;
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            // Faults pass on unchanged, so the caller sees them as exceptions.
            return true;
        }

        @Override
        public void close(MessageContext context) {
        }

        @Override
        public Set<QName> getHeaders() {
            // Claims no header QNames, so the handler declares no understanding of mustUnderstand
            // headers in replies.
            return Collections.emptySet();
        }
    }
}
