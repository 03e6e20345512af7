/*
 * Sends SMS through the smsc gateway and reports its balance, registered as a Spring bean only
 * when the property sms.outgoing.config equals "smsc.conf". The constructor reads credentials and
 * options from that gateway's configuration and builds one Smsc client, which every later call
 * reuses. sendMessage reads the comma-split reply: a positive second field is the number of parts
 * sent, while zero or a negative value becomes an NgwException carrying the matching SmscError
 * text.
 */
package org.cyberix.softwlc.notification.service.sms.http.smsc;

import com.typesafe.config.Config;

import java.util.Arrays;

import lombok.Data;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = SMSCGatewayOutgoing.GATEWAY_CONFIG)
@Data
public class SMSCGatewayOutgoing implements OutgoingSmsGateway {
    private static final Logger log = LoggerFactory.getLogger(SMSCGatewayOutgoing.class);

    /**
     * Serves both as the property value that enables this bean and as the key under which the
     * gateway configuration is looked up.
     */
    public static final String GATEWAY_CONFIG = "smsc.conf";
    private static final int FORMAT = 0; //(0 – обычное, 1 – флэш-сообщение, 2 – wap-push, 3 – hlr)

    private final String name = "smsc";
    private final String login;
    private final String password;
    private final String charset;
    private final boolean translit;
    private final String sender;
    private final String protocol;
    private final Smsc smsInstance;

    /**
     * Each key read here must be present with the right type, since Typesafe Config throws
     * otherwise, so a bad smsc.conf makes bean creation fail.
     */
    public SMSCGatewayOutgoing(GatewayConfigurationHolder holder) {
        Gateway gateway = holder.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        this.login = config.getString("connection.login");
        this.password = config.getString("connection.password");
        this.charset = config.getString("common.charset");
        this.protocol = config.getString("connection.protocol");
        this.translit = config.getBoolean("common.use_translit");
        this.sender = config.getString("common.sender");

        //TODO: додумать про изменение параметров для создания
        this.smsInstance = new Smsc(login, password, charset, protocol);
    }

    @Override
    public CodeDetail sendMessage(Message message) throws NgwException {
        String phoneNumber = message.getPhone();
        // Empty time and query make Smsc add neither a time parameter nor an extra query string.
        String time = "";   //время отправки
        String query = "";
        CodeDetail codeDetail = new CodeDetail();

        log.debug("Sending message {} to {}", message, phoneNumber);
        // (<id>, <количество sms>, <стоимость>, <баланс>) в случае успешной отправки
        // ( <id>, -<код ошибки >) в случае ошибки
        String[] ret = smsInstance.sendSms(phoneNumber, message.getText(), translit, time, message.getId(), FORMAT, sender, query);

        try {
            // Missing or non-numeric fields become 0 through NumberUtils, so a reply holding only
            // an empty field reaches the error branch with code 0. Example: reply "15,2,3.5,100"
            // gives id 15 and answerCode 2.
            long idFromGate = ret.length > 0 ? NumberUtils.toLong(ret[0]) : 0L;
            int answerCode = ret.length > 1 ? NumberUtils.toInt(ret[1]) : 0;
            if (answerCode <= 0) {

                log.error("Message was not sent: " + Arrays.toString(ret));
                // Example: reply "15,-7" gives answerCode -7 and errorCode 7, so the exception
                // carries PHONE_INVALID's text.
                int errorCode = Math.abs(answerCode);
                // Zero, or a code outside 1..9, has no entry here and is reported as an unknown code.
                SmscError smscError;
                try {
                    smscError = SmscError.fromIndex(errorCode);
                } catch (IllegalArgumentException e) {
                    throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, phoneNumber, ". Received unknown error code: ", String.valueOf(errorCode));
                }


                throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, phoneNumber, ". Received error code: ", smscError.getText());
            }
            // Cost and balance only appear in the log line, with "-" when the reply has fewer
            // fields.
            String cost = ret.length > 2 ? ret[2] : "-";
            String balance = ret.length > 3 ? ret[3] : "-";
            String msg = "Sms is sent successfully on " + getName() + ", phone: "
                    + phoneNumber + ". ID: " + idFromGate
                    + ", parts in SMS: " + answerCode
                    + ", cost: " + cost
                    + ", balance: " + balance;
            log.debug(msg);


            // The part count is also stored as the result code, so a successful send always has a
            // code of at least 1.
            codeDetail.setParts(answerCode);
            codeDetail.setCode(answerCode);

        } catch (ArrayIndexOutOfBoundsException ex) {
            String errorText = phoneNumber + ". Smsc didn't return any value.";
            log.error(errorText);

            throw new NgwException(StatusCode.FAILED, errorText);
        }
        return codeDetail;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBalance() throws NgwException {
        // Smsc returns an empty value when its reply had exactly two fields, which gives "smsc.ru
        // balance:  rub".
        String balance = smsInstance.getBalance();
        String result = String.format("smsc.ru balance: %s rub", balance);
        log.info(result);
        return result;
    }
}
