/*
 * Axis2 handler that authenticates each request from a WS-Security UsernameToken. invoke finds the
 * Security header, reads Username and Password as plain text, and passes them to authenticate.
 * authenticate loads the operator's attributes from the auth service storage and compares
 * Cleartext-Password. On success the resulting UserDetails becomes the current RequestInfo; a
 * missing token, wrong credentials or a storage error ends in an AxisFault.
 */
package org.cyberix.radius.nbi.auth;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.authService.AuthUser;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.auth.AuthServiceStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;

/**
 * Authenticates each request of the service (module nbi-auth): the WS-Security UsernameToken
 * (Username, Password as text) must name an operator of the auth service with that
 * Cleartext-Password; the operator then becomes the user of the request (RequestInfo). A request
 * without the header or with wrong credentials gets a fault.
 */
public class AuthenticationHandler extends AbstractHandler {
    public static final String NS_WSSE =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    @Override
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        SOAPHeader header = msgContext.getEnvelope().getHeader();
        SOAPHeaderBlock security = null;
        if (header != null) {
            // Scans every header block and keeps the last one that matches the WS-Security
            // namespace and the local name Security.
            Iterator<SOAPHeaderBlock> blocks = header.getHeadersToProcess(null);
            while (blocks.hasNext()) {
                SOAPHeaderBlock block = blocks.next();
                if (NS_WSSE.equals(block.getNamespaceURI()) && "Security".equals(block.getLocalName())) {
                    security = block;
                }
            }
        }
        // Only the first UsernameToken of that block counts; with no header, no Security block or
        // no token, token stays null.
        OMElement token = security == null ? null : security.getFirstChildWithName(new QName(NS_WSSE, "UsernameToken"));
        if (token == null) {
            throw new AxisFault("A WS-Security UsernameToken header is required");
        }
        // Marks the block as processed so that Axis2 does not fault on it if the client set
        // mustUnderstand.
        security.setProcessed();
        // Username is read before the try so that the failure log and message can name it.
        String username = text(token, "Username");
        try {
            UserDetails user = authenticate(Northbound.getInstance().getAuthServiceStorageBean(), username,
                    text(token, "Password"));
            if (user == null) {
                throw new AxisFault("Authentication failed for " + username);
            }
            // Stores the caller for the rest of the request, where later code reads it as the
            // client role.
            RequestInfo.setCurrent(new RequestInfo(user));
        } catch (CyberixException e) {
            // Storage errors are logged with their cause and turned into a fault that carries the
            // original message.
            Log.l.error("Authentication of " + username + " failed", e);
            throw new AxisFault("Authentication failed: " + e.getMessage(), e);
        }
        return InvocationResponse.CONTINUE;
    }

    private static String text(OMElement token, String name) {
        OMElement element = token.getFirstChildWithName(new QName(NS_WSSE, name));
        return element == null ? null : element.getText();
    }

    /** The operator of the name when the password is his Cleartext-Password, else null. */
    public static UserDetails authenticate(AuthServiceStorage storage, String username, String password)
            throws CyberixException {
        // A missing or empty name or a missing password fails at once without touching storage; an
        // empty password still goes on to be compared.
        if (username == null || username.isEmpty() || password == null) {
            return null;
        }
        AuthUser user = new AuthUser(username);
        storage.fillAllAttributes(user, false);
        // The password must equal the stored Cleartext-Password exactly, case included; an account
        // without that attribute never authenticates.
        RadiusAttrObj stored = user.getAttr(NbiCons.RAD_ATTR_CLEARTEXT_PASSWORD);
        if (stored == null || !password.equals(stored.getValue())) {
            return null;
        }
        // The password attribute is removed before the attributes are passed on, so UserDetails
        // and RequestInfo do not carry it.
        user.removeAttr(NbiCons.RAD_ATTR_CLEARTEXT_PASSWORD);
        return new UserDetails(username, user.getAttrList());
    }
}
