/*
 * Checks WS-Security login and the rights that follow from an operator's attributes. The auth
 * database is seeded once with two operators. ann has a password, the domain hotel.root and
 * membership in the group service, whose group reply sets Cyberix-Service-User. old has a
 * password, the same domain and a Cyberix-User-Expires row. Each test builds a SOAP 1.1 envelope
 * with request, runs AuthenticationHandler.invoke on it, and checks either for an AxisFault or for
 * the UserDetails that the handler leaves in RequestInfo.
 */
package org.cyberix.radius.nbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.cyberix.radius.nbi.auth.AuthenticationHandler;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WS-Security authentication of requests against the operators of the auth service, and the
 * rights the operator's attributes give.
 */
class AuthenticationTest {

    @BeforeAll
    static void operators() throws Exception {
        // The databases are started before the insert, which goes to the auth database whose name
        // comes from NbiDatabases.name.
        NbiDatabases.start();
        // ann gets service-user status only through the radgroupreply row of her group, not
        // through a row of her own. That is what the assertion "service user by role" relies on.
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name("cyberix_auth_service"),
                "INSERT INTO radcheck (username, attribute, op, value) VALUES ('ann', 'Cleartext-Password', ':=', 'secret'),"
                + " ('old', 'Cleartext-Password', ':=', 'pw'), ('old', 'Cyberix-User-Expires', ':=', '1000');"
                + " INSERT INTO radreply (username, attribute, op, value) VALUES ('ann', 'Cyberix-Domain', '+=', 'hotel.root'),"
                + " ('old', 'Cyberix-Domain', '+=', 'hotel.root');"
                + " INSERT INTO radusergroup (username, groupname, priority) VALUES ('ann', 'service', 1);"
                + " INSERT INTO radgroupreply (groupname, attribute, op, value) VALUES ('service', 'Cyberix-Service-User', ':=', 'true')");
    }

    /**
     * Adds a wsse Security header holding a UsernameToken with Username and Password children in
     * the NS_WSSE namespace. A null username leaves the header out entirely, which is how the
     * first test builds a request without one.
     */
    private static MessageContext request(String username, String password) throws AxisFault {
        SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        if (username != null) {
            SOAPHeaderBlock security = envelope.getHeader().addHeaderBlock("Security",
                    factory.createOMNamespace(AuthenticationHandler.NS_WSSE, "wsse"));
            OMElement token = factory.createOMElement(new QName(AuthenticationHandler.NS_WSSE, "UsernameToken", "wsse"), security);
            factory.createOMElement(new QName(AuthenticationHandler.NS_WSSE, "Username", "wsse"), token).setText(username);
            factory.createOMElement(new QName(AuthenticationHandler.NS_WSSE, "Password", "wsse"), token).setText(password);
        }
        MessageContext context = new MessageContext();
        context.setEnvelope(envelope);
        return context;
    }

    @Test
    void requestWithoutSecurityHeaderIsRefused() {
        assertThrows(AxisFault.class, () -> new AuthenticationHandler().invoke(request(null, null)));
    }

    @Test
    void operatorWithHisPasswordBecomesTheUserOfTheRequest() throws Exception {
        // Clears this thread's RequestInfo so that the user read after invoke can only have been
        // set by this call.
        RequestInfo.remove();
        new AuthenticationHandler().invoke(request("ann", "secret"));
        UserDetails user = RequestInfo.getCurrent().getUserDetails();
        assertEquals("ann", user.getName());
        assertEquals(List.of("hotel.root"), user.getDomains());
        assertTrue(user.isServiceUser(), "service user by role");
        assertFalse(user.isSuperuser());
        assertTrue(user.isAllowedMethod("CreateSsid"));
        // Only hotel.root itself or a name ending in ".hotel.root", such as floor1.hotel.root,
        // matches. otherhotel.root fails, because the optional prefix group must end in a dot.
        assertEquals("^(.+\\.)?(hotel\\.root)$", user.getRoleDomainRegex());
    }

    @Test
    void wrongPasswordOrUnknownOperatorIsRefused() {
        assertThrows(AxisFault.class, () -> new AuthenticationHandler().invoke(request("ann", "guess")));
        // A known operator with a wrong password and an unknown operator are both refused with an
        // AxisFault.
        assertThrows(AxisFault.class, () -> new AuthenticationHandler().invoke(request("nobody", "secret")));
    }

    @Test
    void expiredOperatorMayCallNoOperation() throws Exception {
        // old logs in with its correct password without a fault. Only its rights are limited: the
        // next line expects CreateSsid to be denied.
        new AuthenticationHandler().invoke(request("old", "pw"));
        assertFalse(RequestInfo.getCurrent().getUserDetails().isAllowedMethod("CreateSsid"));
    }
}
