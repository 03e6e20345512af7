/*
 * Base for SMS gateway factories, holding incoming number lists that subclasses pass to their
 * gates.
 */
package org.cyberix.softwlc.notification.service.sms;

import java.util.List;

public abstract class SmsGatewayFactoryImpl implements SmsGatewayFactory {
    protected List<String> numbersForIncomingSms;
    protected List<String> numbersForIncomingCalls;
}
