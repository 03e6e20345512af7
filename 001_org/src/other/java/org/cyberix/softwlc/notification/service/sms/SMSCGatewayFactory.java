/*
 * Reads HOCON settings into fields and builds either an HTTP(S) gate or an SMPP sender for the
 * smsc service. init must run before createSmsGate, because createSmsGate branches on protocol and
 * copies login, password and the HTTP fields set by init. In SMPP mode init loads the SMPP fields,
 * configures the gate obtained from SmsSmppGate.getInstance and starts it on a daemon thread;
 * createSmsGate then returns a new SmppSender and passes it no settings. In HTTP mode each
 * createSmsGate call builds and initializes a new SMSCGate.
 */
package org.cyberix.softwlc.notification.service.sms;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.sms.http.smsc.SMSCGate;
import org.cyberix.softwlc.notification.service.sms.smpp.SmppSender;
import org.cyberix.softwlc.notification.service.sms.smpp.SmsSmppGate;

/**
 * Фабрика шлюза SMS рассылки и обратной связи основанного на сервисе www.smsc.ru.
 */
public final class SMSCGatewayFactory extends SmsGatewayFactoryImpl {

    /**
     * These defaults hold only until init runs; afterwards the HTTP fields keep their defaults in
     * SMPP mode, and the SMPP fields keep theirs in HTTP mode.
     */
    private String login = "";
    private String password = "";
    private String charset = "utf-8";
    private boolean post = false;
    private boolean translit = false;
    private String sender = "";
    private String protocol = "http";
    // SMPP
    private String smppHost = "smpp.smsc.ru";
    private String smppReservHost = "smpp2.smsc.ru";
    private int smppPort = 3700;
    private int smppSslPort = 0;
    /**
     * After init both intervals hold milliseconds, e.g. a configured "15s" becomes 15000.
     */
    private int enquireLinkInterval = 15;
    private int transactionInterval = 5;
    private String esmeTypeOfNumber = "UNKNOWN";
    private String esmeNumberingPlanIndicator = "UNKNOWN";
    private String serviceType = "";
    private String sourceAddressTypeOfNumber = "ALPHANUMERIC";
    private String sourceAddressNumberingPlanIndicator = "ISDN";
    private String sourceAddress = "";
    private String destAddressTypeOfNumber = "INTERNATIONAL";
    private String destAddressNumberingPlanIndicator = "ISDN";
    private String destAddressReplacePrefix = "";
    private String destAddressReplacePrefixWith = "";
    /**
     * Filled by casting an int to byte, which keeps only the low 8 bits, so a configured 300
     * becomes 44.
     */
    private byte protocolId = 0;
    private byte priorityFlag = 3;
    private int encoding = 2;
    private boolean encodeWin1251 = false;
    private boolean concatLongSmsTextOnSmppServer = true;
    private int messageClass = 1;
    private boolean compressed = false;
    private String messageMode = "DATAGRAM";
    private String messageType = "DEFAULT";
    private String gsmSpecificFeature = "DEFAULT";
    private boolean ignoreOptionalDataCodingSettings = false;

    /** {@inheritDoc} */
    @Override
    public void init(Config config) throws NgwException {
        // Both sections are required even in SMPP mode, which never reads common; Typesafe Config
        // throws ConfigException.Missing when a path is absent.
        final Config connection = config.getConfig("connection");
        final Config common = config.getConfig("common");
        login = connection.getString("login");
        password = connection.getString("password");
        protocol = connection.getString("protocol").toLowerCase();
        // The protocol is stored in lower case, so "SMPP" passes this check and also matches
        // the exact equals("smpp") below.
        if (!protocol.matches("smpp|http|https")) {
            // Any other value, such as "ftp" or an empty string, falls back to plain HTTP without
            // an error.
            protocol = "http";
        }
        final boolean protocolIsSmpp = protocol.equals("smpp");
        if (protocolIsSmpp) {
            // Example: a 9-character password such as "password1" is rejected here, before any
            // SMPP setting is read or the gate is started.
            if (password.length() > 8) {
                throw new NgwException("SMPP password is longer than 8 characters");
            }
            for (char symbol : password.toCharArray()) {
                // Only characters above code 127 are rejected, so 'é' (233) fails while '#' (35)
                // passes.
                if (symbol > 127) {
                    throw new NgwException("SMPP password should only contain alphanumeric characters");
                }
            }
            // Must precede initSmppGate, which copies these freshly loaded fields into the gate.
            getSmppProps(connection);
            initSmppGate();
        }
        else{
            charset = common.getString("charset");
            sender = common.getString("sender");
            // use_post comes from the connection section, while the other three HTTP settings come
            // from common.
            post = connection.getBoolean("use_post");
            translit = common.getBoolean("use_translit");
        }
    }

    /**
     * Получение дополнительных параметров технологии SMPP.
     * @param config настройки соединения
     */
    private void getSmppProps(Config config) {
        // Every key below is required; a missing one makes Typesafe Config throw, which leaves the
        // factory partly configured.
        smppHost = config.getString("host");
        smppReservHost = config.getString("backup_host");
        smppPort = config.getInt("port");
        smppSslPort = config.getInt("ssl_port");
        enquireLinkInterval = (int) config.getDuration("enquire_link_interval").toMillis();
        transactionInterval = (int) config.getDuration("transaction_interval").toMillis();
        esmeTypeOfNumber = config.getString("esme_number_type");
        esmeNumberingPlanIndicator = config.getString("esme_numbering_plan_indicator");
        serviceType = config.getString("service_type");
        sourceAddressTypeOfNumber = config.getString("source_addr_number_type");
        sourceAddressNumberingPlanIndicator = config.getString("source_addr_numbering_plan_indicator");
        sourceAddress = config.getString("source_addr");
        destAddressTypeOfNumber = config.getString("dest_addr_number_type");
        destAddressNumberingPlanIndicator = config.getString("dest_addr_numbering_plan_indicator");
        destAddressReplacePrefix = config.getString("dest_addr_replace_prefix");
        destAddressReplacePrefixWith = config.getString("dest_addr_replace_prefix_with");
        protocolId = (byte)config.getInt("protocol_id");
        priorityFlag = (byte)config.getInt("priority_flag");
        encoding = config.getInt("encoding");
        encodeWin1251 = config.getBoolean("encode_to_win1251");
        concatLongSmsTextOnSmppServer = config.getBoolean("concat_long_text_on_server");
        messageClass = config.getInt("message_class");
        compressed = config.getBoolean("compressed");
        messageMode = config.getString("message_mode");
        messageType = config.getString("message_type");
        gsmSpecificFeature = config.getString("gsm_specific_feature");
        ignoreOptionalDataCodingSettings = config.getBoolean("ignore_optional_data_coding_settings");
    }

    /**
     * Инициализация и запуск процессов SMPP шлюза.
     */
    private void initSmppGate() {
        // The gate is obtained through getInstance rather than constructed here, and all settings
        // are applied before its thread starts.
        final SmsSmppGate smppGate = SmsSmppGate.getInstance();
        smppGate.setName("Smpp");
        smppGate.setLogin(login);
        smppGate.setPassword(password);
        smppGate.setSmppHost(smppHost);
        smppGate.setSmppPort(smppPort);
        smppGate.setSmppSslPort(smppSslPort);
        smppGate.setSmppReservHost(smppReservHost);
        // These inherited lists are not assigned in this class; the gate receives whatever the
        // base fields hold at this moment.
        smppGate.setNumbersForIncomingSms(numbersForIncomingSms);
        smppGate.setNumbersForIncomingCalls(numbersForIncomingCalls);
        smppGate.setEnquireLinkInterval(enquireLinkInterval);
        smppGate.setTransactionInterval(transactionInterval);
        smppGate.setEsmeTypeOfNumber(esmeTypeOfNumber);
        smppGate.setEsmeNumberingPlanIndicator(esmeNumberingPlanIndicator);
        smppGate.setServiceType(serviceType);
        smppGate.setSourceAddressTypeOfNumber(sourceAddressTypeOfNumber);
        smppGate.setSourceAddressNumberingPlanIndicator(sourceAddressNumberingPlanIndicator);
        smppGate.setSourceAddress(sourceAddress);
        smppGate.setDestAddressTypeOfNumber(destAddressTypeOfNumber);
        smppGate.setDestAddressNumberingPlanIndicator(destAddressNumberingPlanIndicator);
        smppGate.setDestAddressReplacePrefix(destAddressReplacePrefix);
        smppGate.setDestAddressReplacePrefixWith(destAddressReplacePrefixWith);
        smppGate.setProtocolId(protocolId);
        smppGate.setPriorityFlag(priorityFlag);
        smppGate.setEncoding(encoding);
        smppGate.setWin1251Encoding(encodeWin1251);
        smppGate.setConcatLongSmsText(concatLongSmsTextOnSmppServer);
        smppGate.setMessageClass(messageClass);
        smppGate.setCompressed(compressed);
        smppGate.setMessageMode(messageMode);
        smppGate.setMessageType(messageType);
        smppGate.setGsmSpecificFeature(gsmSpecificFeature);
        smppGate.setIgnoreOptionalDataCodingSettings(ignoreOptionalDataCodingSettings);
        // Starting the thread only after every setter has run means the thread sees the configured
        // values; as a daemon thread it does not keep the JVM alive.
        final Thread thread = new Thread(smppGate);
        thread.setDaemon(true);
        thread.start();
    }

    /** {@inheritDoc} */
    @Override
    public SmsGate createSmsGate() {
        // If init has not run, protocol is still the default "http", so an HTTP gate with an empty
        // login is built.
        if (protocol.equals("smpp"))
        {
            return new SmppSender();
        }
        else {
            // initAPI is called last because it runs after the setters have supplied login,
            // password, charset, the POST flag and the http or https protocol.
            final SMSCGate smscGate = new SMSCGate();
            smscGate.setName("Smsc");
            smscGate.setLogin(login);
            smscGate.setPassword(password);
            smscGate.setCharset(charset);
            smscGate.setPost(post);
            smscGate.setSender(sender);
            smscGate.setTranslit(translit);
            smscGate.setProtocol(protocol);
            smscGate.initAPI();
            return smscGate;
        }
    }
}
