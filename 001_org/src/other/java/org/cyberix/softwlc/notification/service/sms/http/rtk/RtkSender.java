/*
 * Wraps the shared RtkGate instance in the SmsGateImpl type and forwards each shown call to it
 * unchanged. Because every sender uses the one RtkGate, the connection settings and credentials
 * set by RtkGate.init, for example through the factory's init, reach all senders at once.
 */
package org.cyberix.softwlc.notification.service.sms.http.rtk;

import java.util.List;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;

/**
 *
 * SMS Gateway family: RTK
 * класс-оболочка для методов из RtkGate.
 */
public class RtkSender extends SmsGateImpl {

    /**
     * Keeps RtkGate's positional parameter convention, and errors come back as the same
     * NgwException.
     */
    public CodeDetail sendSms(Message item, String... params) throws NgwException {
        return RtkGate.getRtkInstance().sendSms(item, params);
    }

    @Override
    public CodeDetail sendTextSms(Message message) throws NgwException {
        return RtkGate.getRtkInstance().sendTextSms(message);
    }

    @Override
    public List<String> getIncomingSmsNumbersList() throws NgwException {
        return RtkGate.getRtkInstance().getIncomingSmsNumbersList();
    }

    @Override
    public List<String> getIncomingCallNumbersList() throws NgwException {
        return RtkGate.getRtkInstance().getIncomingCallNumbersList();
    }

    @Override
    public GatewayInfo getInfo() {
        return RtkGate.getRtkInstance().getInfo();
    }

    @Override
    public String getBalance() throws NgwException {
        return RtkGate.getRtkInstance().getBalance();
    }

    @Override
    public void destroyGate() {
        RtkGate.getRtkInstance().destroyGate();
    }

}
