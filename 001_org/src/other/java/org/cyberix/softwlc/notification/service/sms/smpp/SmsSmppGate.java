/*
 * Sends SMS text through one shared SMPP session and keeps that session bound from a background
 * loop. A send splits the text into parts sized by the chosen alphabet and a 254-byte cap, and
 * encodes each part. Each part is then submitted, optionally with SAR parameters so the receiving
 * side can join the parts. DbTools records the message once before sending and then each part's
 * success or failure. When run() executes on its own thread, it checks the session every 5 seconds
 * and rebinds a closed one, rotating main, reserve, main hosts across attempts. The reconnect loop
 * and destroyGate share a lock on SMPPSession.class, and setters map configuration strings to
 * fixed values with defaults for anything unknown.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.object.SmsTextEncodingObject;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;
import org.jsmpp.InvalidResponseException;
import org.jsmpp.PDUException;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GSMSpecificFeature;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageClass;
import org.jsmpp.bean.MessageMode;
import org.jsmpp.bean.MessageType;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.OptionalParameters;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.SMSCDeliveryReceipt;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ResponseTimeoutException;
import org.jsmpp.extra.SessionState;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс шлюза (gateway) для отправки СМС через SMPP-провайдера.
 * Является Singleton'ом.
 */
public class SmsSmppGate extends SmsGateImpl implements Runnable {
    
    private static final Logger log = LoggerFactory.getLogger(SmsSmppGate.class);
            
    /**
     * Passed as the bind system id and to each new message receiver; while it is empty the run
     * loop does not try to reconnect at all.
     */
    private String login = null;
    /**
     * Sent in the bind request; the setter's log lines never include the value itself.
     */
    private String password = null;
    /**
     * Used only in log messages; connections go to smppHostIp, which setSmppHost resolves at the
     * same time.
     */
    private String smppHost = DEFAULT_HOST;
    /**
     * Used only in log messages; reserve attempts connect to smppReservHostIp, resolved by
     * setSmppReservHost.
     */
    private String smppReservHost = DEFAULT_RESERVED_HOST;
    private static final String DEFAULT_HOST = "smpp.smsc.ru";
    /**
     * Address actually used for main-host attempts; until setSmppHost runs it holds the default
     * host name.
     */
    private String smppHostIp = DEFAULT_HOST;
    /**
     * Address used for reserve attempts. Its default is DEFAULT_HOST, the same as the main one, so
     * until setSmppReservHost runs both kinds of attempt target the same default host.
     */
    private String smppReservHostIp = DEFAULT_HOST;
    /**
     * One port serves both hosts: connectBySMPP uses it for main and reserve attempts alike.
     */
    private int smppPort = DEFAULT_PORT;
    
    @SuppressWarnings("unused")
    private int smppSslPort = 3443; //порт по умолчанию
    
    private List<String> numbersForIncomingSms;             //номера для входящих СМС
    private List<String> numbersForIncomingCalls;           //номера для входящих звонков
    
    private int enquireLinkInterval = 15000;     //интервал проверки активности соединения, мсек
    private int transactionInterval = 5000;      //таймер транзакции, мсек
    
    /** Тип номера ESME при бинде. */
    private TypeOfNumber esmeTypeOfNumber = TypeOfNumber.UNKNOWN;
    /** Индикатор плана нумерации ESME при бинде. */
    private NumberingPlanIndicator esmeNumberingPlanIndicator = NumberingPlanIndicator.UNKNOWN;
    /** Тип сервиса. Параметр Service type может принимать следующие значения:
    * CMT - CMT SMS APPLICATION для входящего СМС;
    * CPT - CPT SMS APPLICATION для ответа на входящее СМС;
    * VMN - VMN APPLICATION для входящего голосового сообщения от оператора;
    * VMA - VMA APPLICATION для входящего голосового сообщения от абонента;
    * WAP - WAP APPLICATION для входящего WAP push - сообщения абоненту;
    * USSD- USSD APPLICATION для входящего USSD - запроса абоненту.
    * По умолчанию параметр пустой.
    */
    private String serviceType = "";
    
    /** Тип номера отправителя. */
    private TypeOfNumber sourceAddressTypeOfNumber = TypeOfNumber.ALPHANUMERIC;
    /**
     * Sent with the sender address in every submit; setSourceAddressNumberingPlanIndicator falls
     * back to UNKNOWN, not to this ISDN default, on an unrecognised name.
     */
    private NumberingPlanIndicator sourceAddressNumberingPlanIndicator = NumberingPlanIndicator.ISDN;
    /** заданный для шлюза отправитель сообщений */
    private String sourceAddress = "";
    
    /** Задаём тип номера, который будет указан в качестве получателя */
    private TypeOfNumber destAddressTypeOfNumber = TypeOfNumber.INTERNATIONAL;
    /** Задаём способ кодирования номера получателя. */
    private NumberingPlanIndicator destAddressNumberingPlanIndicator = NumberingPlanIndicator.ISDN;
    /** заменить вначале номера получателя этот текст */
    private String destAddressReplacePrefix = "";
    /** заменить на этот текст */
    private String destAddressReplacePrefixWith = "";
    
    /** Идентификатор протокола. Значение по умолчанию – 0x00.*/
    private byte protocolId = 0x00;
    /** Поле приоритета сообщения. Возможные значения поля:
     * - 0 – нормальный;
     * - 1 – повышенный;
     * - 2 – высокий;
     * - 3 – экстренный (высший, значение по умолчанию).
     *
     */
    private byte priorityFlag = 3;
    /** Алфавит кодировки. Возможные значения:
     * - ALPHA_DEFAULT;
     * - ALPHA_8_BIT;
     * - ALPHA_UCS2 – принимается по умолчанию.
     */
    private Alphabet alphabet = Alphabet.ALPHA_UCS2;
    
    private boolean encodeWin1251 = false; //флаг перекодирования текста в Win1251 перед отправкой на шлюз.
    
    private boolean concatLongSmsText = true; // Отправлять части длинного сообщения как одно составное СМС (SAR-параметры)

    /**
     * Position in the host rotation: 0 and 2 pick the main host, 1 picks the reserve, and 3 is
     * reset to 0 at the next connect. The cycle is therefore main, reserve, main, repeated.
     */
    private int attemptToConnect = 0;

    
    /** Класс сообщения, задающий "дополнительную" кодировку сообщения вместе с compressed.
     * Не учитывается, если ignoreOptionalDataCodingSettings == true.
     * Возможные значения: MessageClass.CLASS0, MessageClass.CLASS1, MessageClass.CLASS2, MessageClass.CLASS3,
     * по умолчанию используется MessageClass.CLASS1.
     */
    private MessageClass messageClass = MessageClass.CLASS1;   

    /** Сжимать ли сообщение */
    private boolean compressed = false;

    /** Режим обработки сообщения. Возможные значения – DEFAULT, DATAGRAM, TRANSACTION, STORE_AND_FORWARD.
     * По умолчанию DATAGRAM.
     */
    private MessageMode messageMode = MessageMode.DATAGRAM;

    /**
     * Type bits of the ESMClass built for each submit, together with messageMode and
     * gsmSpecificFeature.
     */
    private MessageType messageType = MessageType.DEFAULT;

    /** По умолчанию нет */
    private GSMSpecificFeature gsmSpecificFeature = GSMSpecificFeature.DEFAULT;

    /**
     * When true, both submit methods build the data coding from alphabet alone, so messageClass
     * and compressed are not sent.
     */
    private boolean ignoreOptionalDataCodingSettings = false;

    /**
     * Volatile because the run loop reads it on its own thread while stopThread or destroyGate
     * clear it from another. Once false, both the run loop and the reconnect loop end after their
     * current pass.
     */
    private volatile boolean started = true;

    //относительный срок жизни сообщения: 10 часов
    private static final String VALIDITY_PERIOD = "000000001000000R";

    //Максимальное количество символов в одном сообщении. Определяем в зависимости от выбранного алфавита кодировки (Alphabet)
    private static final int MAX_MSG_LENGTH_UTF_16 = 67;
    /**
     * Char limit for parts outside ALPHA_UCS2, and also the byte cap that partLength applies to
     * every encoded part, whatever the alphabet.
     */
    private static final int MAX_MSG_LENGTH_UTF_8 = 254;

    /**
     * Port used until setSmppPort changes smppPort, and the port kept when no rotation branch in
     * connectBySMPP matches.
     */
    private static final int DEFAULT_PORT = 3700;
    /**
     * Also returned by getIP in place of an address when a host name cannot be resolved.
     */
    private static final String DEFAULT_RESERVED_HOST = "smpp2.smsc.ru";



    /**
     * Replaced by the reconnect loop on its own thread and read by sending threads, hence
     * volatile. It stays null until the first checkSessionStateAndConnect call, and
     * checkSessionOpened treats null as not open.
     */
    private volatile SMPPSession smppSession;
    
    private static final SmsSmppGate INSTANCE;
    
    static {
        // Built once at class initialisation. Any exception from the constructor becomes a
        // RuntimeException that fails class initialisation, so getInstance only ever returns a
        // constructed gate.
        SmsSmppGate gate = null;
        try {
            gate = new SmsSmppGate();
        } catch (Exception ex) {
            throw new RuntimeException("При создании объекта «SmsSmppGate» произошла ошибка");
        }
        
        INSTANCE = gate;
    }
    
    public static SmsSmppGate getInstance() {
        return INSTANCE;
    }
    
    /**
     * проверяет сессию, отсылает СМС, если сессия открыта
     * при успешной отправке записывает в БД
     * посылает ключ ошибки в БД, если отправка не была завершена
     * @throws NgwException 
     */
    private CodeDetail sendSMPPSms(Message item, String phoneNumber, String message) throws NgwException {
        // The gateway name is set on the item before the session check, so it is present even when
        // the send is refused.
        item.setGatewayName(getName());

        // This check rejects any session that is not bound. Each submit below also requires
        // BOUND_TRX or BOUND_TX; a part found in any other state is skipped with no error.
        if (!checkSessionOpened()
                || ((smppSession.getSessionState() != SessionState.BOUND_TRX) && (smppSession.getSessionState() != SessionState.BOUND_TX))) {
            log.debug("{}. Smpp session is not open", phoneNumber);
            throw new NgwException(StatusCode.CONNECT_WITH_GATE_NOT_ESTABLISHED.getText(), null);
        }

        String resultMsg = "";
        ArrayList<SmsTextEncodingObject> messages = splitAndEncodeMsg(message, alphabet);
        int messageArraySize = messages.size();
        // partsSent is set before DbTools.beforeSend so the stored record carries the part count.
        // The item is then replaced by the object beforeSend returns, and every part updates that
        // returned object.
        item.setPartsSent(messageArraySize);
        item = DbTools.beforeSend(item);


        // A single part goes without SAR parameters and with partNum -1, so its result line has no
        // Part label.
        if (messageArraySize == 1) {
            if ((smppSession.getSessionState() == SessionState.BOUND_TRX) || (smppSession.getSessionState() == SessionState.BOUND_TX)) {
                resultMsg += submitShortMessage(item, phoneNumber, messages.get(0), -1, null, null, null);
            }
        } else if (messageArraySize > 1) {
            // Each part's line is appended after this header; three parts give the header followed
            // by three lines.
            resultMsg = "Message was split into " + messageArraySize + " parts. ";

            // In both multi-part branches a failing part throws NgwException out of
            // submitShortMessage, which ends the loop and leaves the later parts unsent.
            if (!concatLongSmsText) {
                StringBuilder  buf = new StringBuilder ();
                buf.append(resultMsg);
                for (int i = 0; i < messageArraySize; i++) {
                    if ((smppSession.getSessionState() == SessionState.BOUND_TRX) || (smppSession.getSessionState() == SessionState.BOUND_TX)) {
                        buf.append(submitShortMessage(item, phoneNumber, messages.get(i), i, null, null, null));
                    }
                }
                resultMsg = buf.toString();
            } else {
                // One random reference number is shared by all parts of this message so they can
                // be grouped. nextInt is cast to short, keeping only its low 16 bits.
                Random rd = new java.util.Random();
                OptionalParameter.Short sarMsgRefNum = OptionalParameters.newSarMsgRefNum((short) rd.nextInt());
                // The total count plus a 1-based sequence number per part: three parts carry 1 of
                // 3, 2 of 3 and 3 of 3.
                OptionalParameter.Byte sarTotalSegments = OptionalParameters.newSarTotalSegments(messageArraySize);
                OptionalParameter.Byte sarSegmentSeqnum;

                StringBuilder  buf = new StringBuilder ();
                buf.append(resultMsg);
                for (int i = 0; i < messageArraySize; i++) {
                    sarSegmentSeqnum = OptionalParameters.newSarSegmentSeqnum(i + 1);
                    if ((smppSession.getSessionState() == SessionState.BOUND_TRX) || (smppSession.getSessionState() == SessionState.BOUND_TX)) {
                        buf.append(submitShortMessage(item, phoneNumber, messages.get(i), i, sarMsgRefNum, sarSegmentSeqnum, sarTotalSegments));
                    }
                }
                resultMsg = buf.toString();
            }
        }

        log.debug(resultMsg);
        
        return new CodeDetail(resultMsg);
    }
    
    /**
     * Submits one part and records it. On success it sets the message id and send time on the item
     * and calls DbTools.afterSend. On any exception it calls DbTools.onError and rethrows as
     * NgwException. SAR parameters are used only when all three are non-null.
     */
    private String submitShortMessage(Message item, String phoneNumber, 
            SmsTextEncodingObject smsTextEncodingObject, 
            int partNum,
            OptionalParameter sarMsgRefNum,
            OptionalParameter sarSegmentSeqnum,
            OptionalParameter sarTotalSegments) throws NgwException {
        // Rewrites a leading prefix of the number before submitting: with prefix "00" and
        // replacement "+", "00123" becomes "+123". Only this call's copy changes, so the rewrite
        // is repeated for each part; an empty prefix turns it off.
        if (!destAddressReplacePrefix.isEmpty() && phoneNumber.startsWith(destAddressReplacePrefix)) {
            phoneNumber = destAddressReplacePrefixWith + phoneNumber.substring(destAddressReplacePrefix.length());
        }
        
        String resultMsg = "";
        String messageId;
        try {
            if ((sarMsgRefNum != null) && (sarSegmentSeqnum != null) && (sarTotalSegments != null)) {
                messageId = submitShortMessageWithConcatting(phoneNumber, smsTextEncodingObject.getSmsTextEncoded(), sarMsgRefNum, sarSegmentSeqnum, sarTotalSegments);
            } else {
                messageId = submitShortMessageWithoutConcatting(phoneNumber, smsTextEncodingObject.getSmsTextEncoded());
            }
            // Overwritten for each part, so after a multi-part send the item holds the last
            // submitted part's id.
            item.setMessageId(messageId);
            item.setTimeSent(Instant.now());
            
            DbTools.afterSend(item);
            
            // partNum is 0-based but shown 1-based: index 1 gives " Part #2: ".
            if (partNum != -1) {
                resultMsg = " Part #" + (partNum + 1) + ": ";
            }
            // The line shows the rewritten number and the plain part text, not the encoded bytes.
            resultMsg = phoneNumber + ". " + resultMsg + "Sms delivered to " + getName() + ". ID: " + messageId + ", text: '" + smsTextEncodingObject.getSmsText() + "'."; 

            log.info(resultMsg);
            return resultMsg;
            
        } catch (Exception ex) {            
            // The error text carries the rewritten number and the exception message, and goes both
            // to the database record and into the thrown NgwException.
            String errorText = "Failed to send to number " + phoneNumber + ". " + ex.getMessage();            
            DbTools.onError(item, errorText);

            log.error(errorText, ex);
            throw new NgwException(StatusCode.ERROR_SENDING_TO_SMPP_GATE, ex, errorText);
        }
    }
    
    /**
     * Submits one standalone part with no optional parameters and returns the message id the SMSC
     * assigns. The empty schedule delivery time asks for immediate delivery, and a delivery
     * receipt is requested for both success and failure.
     */
    private String submitShortMessageWithoutConcatting(String phoneNumber, byte[] message) throws PDUException, IOException, InvalidResponseException, NegativeResponseException, ResponseTimeoutException 
    {
        GeneralDataCoding coding;
        // The three-argument coding adds the message class and compression flag to the alphabet;
        // the one-argument form carries the alphabet only.
        if (ignoreOptionalDataCodingSettings) {
            coding = new GeneralDataCoding(alphabet);
        } else {
            coding = new GeneralDataCoding(alphabet, messageClass, compressed);
        }
        
        return smppSession.submitShortMessage(
                serviceType,
                sourceAddressTypeOfNumber, sourceAddressNumberingPlanIndicator, sourceAddress,
                destAddressTypeOfNumber, destAddressNumberingPlanIndicator, phoneNumber,
                new ESMClass(messageMode, messageType, gsmSpecificFeature), 
                protocolId, priorityFlag,
                "",
                VALIDITY_PERIOD,
                new RegisteredDelivery(SMSCDeliveryReceipt.SUCCESS_FAILURE),
                (byte) 0,
                coding,
                (byte) 0,
                message,
                new OptionalParameter[0]
                );
    }
    
    /**
     * Same submit as the method above, but with the three SAR parameters attached so the receiving
     * side can rebuild the long text from its parts. The data coding is built the same way.
     */
    private String submitShortMessageWithConcatting(String phoneNumber, byte[] message, OptionalParameter sarMsgRefNum, OptionalParameter sarSegmentSeqnum, OptionalParameter sarTotalSegments) throws Exception
    {
        GeneralDataCoding coding;
        if (ignoreOptionalDataCodingSettings) {
            coding = new GeneralDataCoding(alphabet);
        } else {
            coding = new GeneralDataCoding(alphabet, messageClass, compressed);
        }
        
        return smppSession.submitShortMessage(
                serviceType,
                sourceAddressTypeOfNumber, sourceAddressNumberingPlanIndicator, sourceAddress,
                destAddressTypeOfNumber, destAddressNumberingPlanIndicator, phoneNumber,
                new ESMClass(messageMode, messageType, gsmSpecificFeature), 
                protocolId, priorityFlag,
                "",
                VALIDITY_PERIOD,
                new RegisteredDelivery(SMSCDeliveryReceipt.SUCCESS_FAILURE),
                (byte) 0, //ReplaceIfPresent
                coding,
                (byte) 0, //smDefaultMsgId
                message,
                new OptionalParameter[] {
                    sarMsgRefNum, sarSegmentSeqnum, sarTotalSegments
                }
                );
    }
    
    /**
     * Takes the number and text from the item; a refused session or a failed part reaches the
     * caller as NgwException.
     */
    @Override
    public CodeDetail sendTextSms(Message item) throws NgwException {
        
        return sendSMPPSms(item, item.getPhone(), item.getText());
    }

    /**
     * Returns the list held by the gate itself, which is null until its setter runs.
     */
    @Override
    public List<String> getIncomingSmsNumbersList() {
        return this.numbersForIncomingSms;
    }

    @Override
    public List<String> getIncomingCallNumbersList() {
        return this.numbersForIncomingCalls;
    }
    
    /**
     * Reconnects while the gate is started and the session is CLOSED. It holds the lock on
     * SMPPSession.class, so destroyGate cannot unbind in the middle of a reconnect. A failed bind
     * throws out of the loop to the caller. A successful bind leaves the session bound, which ends
     * the loop, and the receiver listener is attached only after that bind.
     */
    public void checkSessionStateAndConnect() throws Exception {
        synchronized (SMPPSession.class) {
            // Only the first call takes this branch; it gives the state check below a session to
            // read.
            if (smppSession == null) {
                smppSession = new SMPPSession();
            }
            while (started && smppSession.getSessionState() == SessionState.CLOSED) {
                // The old session is dropped before connectBySMPP, which binds whatever session
                // the field then holds.
                smppSession = new SMPPSession();
                connectBySMPP();
                SmppMessageReceiver smppMessageReceiver = new SmppMessageReceiver(this.login);
                smppSession.setMessageReceiverListener(smppMessageReceiver);
            }
        }
    }
            
    /**
     * Any state other than CLOSED and UNBOUND counts as opened, including states that cannot
     * submit. That is why sendSMPPSms also requires a transmit-capable bind. A null session counts
     * as not opened.
     */
    public boolean checkSessionOpened() {
        if (smppSession == null) {
            return false;
        }
        SessionState sessionState = smppSession.getSessionState();
        if ((sessionState != SessionState.CLOSED) && (sessionState != SessionState.UNBOUND)) {
            return true;
        } else {
            log.debug("Session is not opened. Session state: {}", sessionState);
            return false;
        }
    }
    
    /**
     * Функция разбивает текст СМС на части: по 67 символов для ALPHA_UCS2, иначе до 254 символов (не более 254 байт),
     * и кодирует каждую часть.
     */
    private ArrayList<SmsTextEncodingObject> splitAndEncodeMsg(String smsText, Alphabet alphabet) {
        // Returns the parts in text order, each holding its text and its bytes from encodeString.
        // Joining the part texts gives back the input.
        ArrayList<SmsTextEncodingObject> smsTextEncodingObjects = new ArrayList<SmsTextEncodingObject>();
        
        int strLength = 0;
        
        //Задаем макс. кол-во симолов в СМС в зависимости от алфавита кодировки
        if (alphabet == Alphabet.ALPHA_UCS2) {
            // A full UCS2 part of 67 chars takes 134 bytes in UTF-16BE, well under the 254-byte
            // cap.
            strLength = MAX_MSG_LENGTH_UTF_16;
        } else {
            // ALPHA_DEFAULT and ALPHA_8_BIT both allow 254 chars, cut back by partLength when
            // UTF-8 needs more bytes. For example, 200 Cyrillic letters take 400 bytes and split
            // into 127 and 73 chars. With encodeWin1251 on, they take 200 bytes and stay one part.
            strLength = MAX_MSG_LENGTH_UTF_8;
        }
        
        // The split counts chars, and for other alphabets also keeps each encoded part within 254
        // bytes. With ALPHA_UCS2, 150 chars give parts of 67,
        // 67 and 16. Empty text gives an empty list, so the caller sends nothing and returns an
        // empty result.
        while (smsText.length() > partLength(smsText, strLength, alphabet)) {
            // partLength is computed again on the same text, so the cut matches the loop test; the
            // remaining text then continues from the cut.
            String subString = smsText.substring(0, partLength(smsText, strLength, alphabet));
            SmsTextEncodingObject smsTextEncodingObject = new SmsTextEncodingObject();
            smsTextEncodingObject.setSmsText(subString);
            smsTextEncodingObject.setSmsTextEncoded(encodeString(subString, alphabet));
            smsText = smsText.substring(subString.length());
            smsTextEncodingObjects.add(smsTextEncodingObject);
        }
        // The final part, no longer than a full part, is added only if text remains.
        if (smsText.length() > 0) {
            SmsTextEncodingObject smsTextEncodingObject = new SmsTextEncodingObject();
            smsTextEncodingObject.setSmsText(smsText);
            smsTextEncodingObject.setSmsTextEncoded(encodeString(smsText, alphabet));
            smsTextEncodingObjects.add(smsTextEncodingObject);
        }
        
        return smsTextEncodingObjects;
    }
    
    /**
     * Returns the longest prefix, at most strLength chars, whose encoded form fits in 254 bytes,
     * shrinking one char at a time. For non-empty text it never returns less than 1, so the split
     * loop always makes progress; empty text gives 0.
     */
    private int partLength(String smsText, int strLength, Alphabet alphabet) {
        int length = Math.min(strLength, smsText.length());
        while (length > 1 && encodeString(smsText.substring(0, length), alphabet).length > MAX_MSG_LENGTH_UTF_8) {
            length--;
        }
        return length;
    }
    
    /**
     * The Win1251 flag decides the bytes ahead of alphabet, while the data coding sent with each
     * part still comes from alphabet. ALPHA_UCS2 gives UTF-16BE, and every other alphabet gives
     * UTF-8.
     */
    private byte[] encodeString(String smsTextPart, Alphabet alphabet) {
        if (encodeWin1251) {
            return smsTextPart.getBytes(Charset.forName("cp1251"));
        }
        if (alphabet == Alphabet.ALPHA_UCS2) {
            return smsTextPart.getBytes(StandardCharsets.UTF_16BE);
        } else {
            return smsTextPart.getBytes(StandardCharsets.UTF_8);
        }
    }
    
    /**
     * Resolves a host name to a textual address once, when the setter runs. On
     * UnknownHostException it logs and returns DEFAULT_RESERVED_HOST, a host name, so the IP field
     * then holds that name.
     */
    public String getIP(String host) {
        String ip = DEFAULT_RESERVED_HOST;
        try {
            InetAddress address = InetAddress.getByName(host);
            ip = address.getHostAddress();
        } catch (UnknownHostException ex) {
            log.error("SmsSmppGate. getIP. Failed to resolve hostname into ip", ex);
        }
        return ip;
    }
    
    /**
     * Метод соединения с СМС-шлюзом. Попытки подключения чередуются между основным и резервным хостами.
     * @throws Exception – в случае ошибки выбрасываем наружу всё исключение.
     */
    public void connectBySMPP() throws Exception {
        int port;
        String systemId;
        // Host and port start at the defaults and keep them only if no branch below matches the
        // counter.
        String host = DEFAULT_HOST;
        String currentHost = host;
        port = DEFAULT_PORT;
        
        // After the third attempt of a cycle the counter wraps, so the fourth call goes back to
        // the main host.
        if (attemptToConnect == 3) {
            attemptToConnect = 0;
        }
        
        if ((attemptToConnect == 0) || (attemptToConnect == 2)) {				//Первая и третья попытка. Пробуем подключиться к основному хосту
            host = smppHostIp;
            currentHost = smppHost;
            port = smppPort;
            //если IP основного хоста пуст, пропускаем попытку
            if (host.isEmpty()) {
                // When the counter was 0, an empty main address moves it to 1, so the reserve
                // branch below takes this call instead.
                attemptToConnect++;
            }
        }
        if (attemptToConnect == 1) {							//Вторая попытка
            host = smppReservHostIp;
            currentHost = smppReservHost;
            port = smppPort;
        }
        
        // Advanced before the bind, so a failed attempt still moves the next call on to the next
        // host in the rotation.
        attemptToConnect++;						//Не забываем увеличить счетчик подключений
        try {
            // Binds as a transceiver, sending and receiving on one session, and returns the system
            // id the SMSC reports.
            systemId = smppSession.connectAndBind(host, port, new BindParameter(
                    BindType.BIND_TRX,
                    login, //системный идентификатор
                    password,
                    "",
                    esmeTypeOfNumber,
                    esmeNumberingPlanIndicator,
                    ".*")//addressRange
                    );
            // The timers are applied only after a successful bind, so changed intervals take
            // effect at the next connect.
            smppSession.setEnquireLinkTimer(enquireLinkInterval);
            smppSession.setTransactionTimer(transactionInterval);
            
            log.debug("Started");
        } catch (IOException ex) {
            log.error("Failed connect and bind to smpp host {}.", currentHost, ex);
            // The bind rejection can arrive as the cause of an IOException, so its command status
            // is read from that cause.
            if ((ex.getCause() instanceof NegativeResponseException)
                    && (((NegativeResponseException) ex.getCause()).getCommandStatus() == 14)) {
                log.error("Incorrect password!");
            }
            // The counter has already been advanced, so 3 here means the third attempt of a cycle
            // failed.
            if (attemptToConnect == 3) {
                log.error("#3");
            }
            // Rethrown so checkSessionStateAndConnect leaves its loop; run() then sleeps 5 s, and
            // the next call tries the next host.
            throw ex;
        } catch (Exception ex) {
            log.error("Exception occurred while connecting by SMPP to host {}.", currentHost, ex);
            if (attemptToConnect == 3) {
                log.error("#3");
            }
            throw ex;
        }
        
        if (systemId != null) {
            log.debug("Connected to smpp host {}", currentHost);
        } else {
            log.debug("Not for CraftMobile: Can`t connect to smpp host {}", currentHost);
        }
    }
    
    /**
     * Пока started == true, раз в 5 секунд проверяем состояние сессии и переоткрываем при необходимости
     */
    @Override
    public void run() {
        // Each failed reconnect costs one 5 s sleep before the next host is tried, so main,
        // reserve and main attempts come at least 5 s apart when all of them fail.
        while (started) {
            try {
                // Connect failures are logged in connectBySMPP and dropped here, so the loop keeps
                // retrying.
                if (!this.login.isEmpty()) {
                    checkSessionStateAndConnect();
                }
            } catch (Exception ex) {

            }
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
                log.info("Thread supporting SMPP-session in BOUND_TRX state was interrupted", ex);
            }
        }
    }
    
    /**
     * Only clears the flag: it neither wakes a sleeping run loop nor closes the session.
     */
    public void stopThread() {
        started = false;
    }
    
    @Override
    public void destroyGate() {
        // The flag is cleared first, and then the session is unbound under the reconnect lock. The
        // loop ends after it wakes from its current sleep.
        stopThread();
        
        synchronized (SMPPSession.class) {
            if (smppSession != null) {
                // If a reconnect pass holds the lock, this call blocks until it ends. Since
                // started is already false, the reconnect loop does not begin another pass.
                if (smppSession.getSessionState() != SessionState.CLOSED) {
                    smppSession.unbindAndClose();
                }
            }
        }
    }
    
    /**
     * Takes effect at the next bind and the next receiver created; an empty login also stops the
     * run loop from reconnecting.
     */
    public void setLogin(String login) {
        this.login = login;
        log.info("SmsSmppGate. setLogin = {}", this.login);
    }
    
    public String getPassword() {
        return password;
    }
    
    /**
     * The value is stored whatever its length; a length of 9 or more is only logged as an error.
     */
    public void setPassword(String password) {
        this.password = password;
        if (password.length() < 9) {
            log.info("SmsSmppGate. setPassword");
        } else {
            log.error("SmsSmppGate. setPassword. Password is longer than 8 symbols");
        }
    }
    
    /**
     * Resolves the name immediately, so a later DNS change is not seen until this setter runs
     * again; the address is used from the next connect on.
     */
    public void setSmppHost(String smppHost) {
        this.smppHost = smppHost;
        this.smppHostIp = getIP(smppHost);
    }
    
    public void setSmppPort(int smppPort) {
        this.smppPort = smppPort;
    }
    
    public void setSmppSslPort(int smppSslPort) {
        this.smppSslPort = smppSslPort;
    }
    
    /**
     * Resolves the reserve name immediately, like setSmppHost; the result serves the middle
     * attempt of each rotation cycle.
     */
    public void setSmppReservHost(String smppReservHost) {
        this.smppReservHost = smppReservHost;
        this.smppReservHostIp = getIP(smppReservHost);
    }

    //TODO сделать свой Enum для сеттеров OptionalParameter в классе SmsSmppGate
    public void setEsmeTypeOfNumber(String esmeTypeOfNumber) {
        // String.matches needs the whole, case-sensitive name, so "international" or a padded
        // value falls back to UNKNOWN.
        if (esmeTypeOfNumber.matches("UNKNOWN|INTERNATIONAL|NATIONAL|NETWORK_SPECIFIC|SUBSCRIBER_NUMBER|ALPHANUMERIC|ABBREVIATED")) {
            this.esmeTypeOfNumber = TypeOfNumber.valueOf(esmeTypeOfNumber);
        } else {
            this.esmeTypeOfNumber = TypeOfNumber.UNKNOWN;
        }
        log.info("SmsSmppGate. setEsmeTypeOfNumber = {}", this.esmeTypeOfNumber);
    }

    /**
     * Uses the same whole-name match; any other name gives UNKNOWN.
     */
    public void setEsmeNumberingPlanIndicator(String esmeNumberingPlanIndicator) {
        if (esmeNumberingPlanIndicator.matches("UNKNOWN|ISDN|DATA|TELEX|LAND_MOBILE|NATIONAL|PRIVATE|ERMES|INTERNET|WAP")) {
            this.esmeNumberingPlanIndicator = NumberingPlanIndicator.valueOf(esmeNumberingPlanIndicator);
        } else {
            this.esmeNumberingPlanIndicator = NumberingPlanIndicator.UNKNOWN;
        }
        log.info("SmsSmppGate. setEsmeNumberingPlanIndicator = {}", this.esmeNumberingPlanIndicator);
    }

    /**
     * Only the six listed codes are kept; anything else, including lowercase, sets the type to
     * empty.
     */
    public void setServiceType(String serviceType) {
        if (serviceType.matches("CMT|CPT|VMN|VMA|WAP|USSD")) {
            this.serviceType = serviceType;
        } else {
            this.serviceType = "";
        }
        log.info("SmsSmppGate. setServiceType = {}", this.serviceType);
    }
    
    /**
     * An unrecognised name gives UNKNOWN, not the ALPHANUMERIC default.
     */
    public void setSourceAddressTypeOfNumber(String sourceAddressTypeOfNumber) {
        if (sourceAddressTypeOfNumber.matches("UNKNOWN|INTERNATIONAL|NATIONAL|NETWORK_SPECIFIC|SUBSCRIBER_NUMBER|ALPHANUMERIC|ABBREVIATED")) {
            this.sourceAddressTypeOfNumber = TypeOfNumber.valueOf(sourceAddressTypeOfNumber);
        } else {
            this.sourceAddressTypeOfNumber = TypeOfNumber.UNKNOWN;
        }
        log.info("SmsSmppGate. setSourceAddressTypeOfNumber = {}", this.sourceAddressTypeOfNumber);
    }

    /**
     * An unrecognised name gives UNKNOWN, not the ISDN default.
     */
    public void setSourceAddressNumberingPlanIndicator(String sourceAddressNumberingPlanIndicator) {
        if (sourceAddressNumberingPlanIndicator.matches("UNKNOWN|ISDN|DATA|TELEX|LAND_MOBILE|NATIONAL|PRIVATE|ERMES|INTERNET|WAP")) {
            this.sourceAddressNumberingPlanIndicator = NumberingPlanIndicator.valueOf(sourceAddressNumberingPlanIndicator);
        } else {
            this.sourceAddressNumberingPlanIndicator = NumberingPlanIndicator.UNKNOWN;
        }
        log.info("SmsSmppGate. setSourceAddressNumberingPlanIndicator = {}", this.sourceAddressNumberingPlanIndicator);
    }

    /**
     * Cut to 20 chars: a 25-char value keeps its first 20.
     */
    public void setSourceAddress(String sourceAddress) {
        if (sourceAddress.length() < 21) {
            this.sourceAddress = sourceAddress;
        } else {
            this.sourceAddress = sourceAddress.substring(0, 20);
        }
        log.info("SmsSmppGate. setSourceAddress = {}", this.sourceAddress);
    }

    /**
     * An unrecognised name gives UNKNOWN, not the INTERNATIONAL default.
     */
    public void setDestAddressTypeOfNumber(String destAddressTypeOfNumber) {
        if (destAddressTypeOfNumber.matches("UNKNOWN|INTERNATIONAL|NATIONAL|NETWORK_SPECIFIC|SUBSCRIBER_NUMBER|ALPHANUMERIC|ABBREVIATED")) {
            this.destAddressTypeOfNumber = TypeOfNumber.valueOf(destAddressTypeOfNumber);
        } else {
            this.destAddressTypeOfNumber = TypeOfNumber.UNKNOWN;
        }
        log.info("SmsSmppGate. setDestAddressTypeOfNumber = {}", this.destAddressTypeOfNumber);
    }

    /**
     * An unrecognised name gives UNKNOWN, not the ISDN default.
     */
    public void setDestAddressNumberingPlanIndicator(String destAddressNumberingPlanIndicator) {
        if (destAddressNumberingPlanIndicator.matches("UNKNOWN|ISDN|DATA|TELEX|LAND_MOBILE|NATIONAL|PRIVATE|ERMES|INTERNET|WAP")) {
            this.destAddressNumberingPlanIndicator = NumberingPlanIndicator.valueOf(destAddressNumberingPlanIndicator);
        } else {
            this.destAddressNumberingPlanIndicator = NumberingPlanIndicator.UNKNOWN;
        }
        log.info("SmsSmppGate. setDestAddressNumberingPlanIndicator = {}", this.destAddressNumberingPlanIndicator);
    }
    
    /**
     * Pairs with setDestAddressReplacePrefixWith; an empty prefix turns the rewrite off.
     */
    public void setDestAddressReplacePrefix(String destAddressReplacePrefix) {
        this.destAddressReplacePrefix = destAddressReplacePrefix;
    }

    public void setDestAddressReplacePrefixWith(String destAddressReplacePrefixWith) {
        this.destAddressReplacePrefixWith = destAddressReplacePrefixWith;
    }
    
    /**
     * Stored as given, with no range check, unlike setPriorityFlag.
     */
    public void setProtocolId(byte protocolId) {
        this.protocolId = protocolId;
    }

    /**
     * Values 0 to 3 are kept; anything else, such as 5 or -1, becomes 3.
     */
    public void setPriorityFlag(byte priorityFlag) {
        switch (priorityFlag) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.priorityFlag = priorityFlag;
                break;
            default:
                this.priorityFlag = 3;
        }
        log.info("SmsSmppGate. setPriorityFlag = {}", this.priorityFlag);
    }
    
    public Alphabet getEncoding() {
        return alphabet;
    }
    
    /**
     * Also changes the split size: 0 and 1 allow 254-char parts, and any other value, such as 2,
     * picks UCS2 with 67-char parts.
     */
    public void setEncoding(int alphabet) {
        switch (alphabet) {
            case 0: 
                this.alphabet = Alphabet.ALPHA_DEFAULT;
                break;
            case 1: 
                this.alphabet = Alphabet.ALPHA_8_BIT;
                break;
            default: 
                this.alphabet = Alphabet.ALPHA_UCS2;
                break;
        }
        log.info("SmsSmppGate. setEncoding = {}", this.alphabet);
    }
    
    /**
     * Read only in connectBySMPP after a bind, so a bound session keeps its old interval until it
     * reconnects.
     */
    public void setEnquireLinkInterval(int enquireLinkInterval) {
        this.enquireLinkInterval = enquireLinkInterval;
    }

    /**
     * Builds a new GatewayInfo on each call, carrying the incoming number lists as currently held.
     */
    @Override
    public GatewayInfo getInfo() {
        return new GatewayInfo(getName(), true, false, true, true, numbersForIncomingSms, numbersForIncomingCalls);
    }

    /**
     * Applies to the next multi-part send; single-part messages never carry SAR parameters.
     */
    public void setConcatLongSmsText(boolean concatLongSmsText) {
        this.concatLongSmsText = concatLongSmsText;
    }

    /**
     * Only 0, 2 and 3 map to their own classes; 1 and any other value give CLASS1. The class is
     * not sent when ignoreOptionalDataCodingSettings is true.
     */
    public void setMessageClass(int messageClass) {
        switch (messageClass) {
            case 0:
                this.messageClass = MessageClass.CLASS0;
                break;
            case 2:
                this.messageClass = MessageClass.CLASS2;
                break;
            case 3:
                this.messageClass = MessageClass.CLASS3;
                break;
            case 1:
            default:
                this.messageClass = MessageClass.CLASS1;
                break;
        }
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Names must match exactly, case included; unknown names give DATAGRAM, and a null argument
     * makes the switch throw NullPointerException.
     */
    public void setMessageMode(String messageMode) {
        switch (messageMode) {
            case "DEFAULT":
                this.messageMode = MessageMode.DEFAULT;
                break;
            case "TRANSACTION":
                this.messageMode = MessageMode.TRANSACTION;
                break;
            case "STORE_AND_FORWARD":
                this.messageMode = MessageMode.STORE_AND_FORWARD;
                break;
            case "DATAGRAM":
            default:
                this.messageMode = MessageMode.DATAGRAM;
                break;
        }
    }

    /**
     * Names must match exactly; unknown names give DEFAULT, and a null argument makes the switch
     * throw NullPointerException.
     */
    public void setMessageType(String messageType) {
        switch (messageType) {
            case "ESME_DEL_ACK":
                this.messageType = MessageType.ESME_DEL_ACK;
                break;
            case "ESME_MAN_ACK":
                this.messageType = MessageType.ESME_MAN_ACK;
                break;
            case "SMSC_DEL_RECEIPT":
                this.messageType = MessageType.SMSC_DEL_RECEIPT;
                break;
            case "SME_DEL_ACK":
                this.messageType = MessageType.SME_DEL_ACK;
                break;
            case "SME_MAN_ACK":
                this.messageType = MessageType.SME_MAN_ACK;
                break;
            case "CONV_ABORT":
                this.messageType = MessageType.CONV_ABORT;
                break;
            case "INTER_DEL_NOTIF":
                this.messageType = MessageType.INTER_DEL_NOTIF;
                break;
            case "DEFAULT":
            default:
                this.messageType = MessageType.DEFAULT;
                break;
        }
    }

    /**
     * Names must match exactly; unknown names give DEFAULT, and a null argument makes the switch
     * throw NullPointerException.
     */
    public void setGsmSpecificFeature(String gsmSpecificFeature) {
        switch (gsmSpecificFeature) {
            case "UDHI":
                this.gsmSpecificFeature = GSMSpecificFeature.UDHI;
                break;
            case "REPLYPATH":
                this.gsmSpecificFeature = GSMSpecificFeature.REPLYPATH;
                break;
            case "UDHI_REPLYPATH":
                this.gsmSpecificFeature = GSMSpecificFeature.UDHI_REPLYPATH;
                break;
            case "DEFAULT":
            default:
                this.gsmSpecificFeature = GSMSpecificFeature.DEFAULT;
                break;
        }
    }

    /**
     * Applies from the next submit, since the data coding is rebuilt for each part.
     */
    public void setIgnoreOptionalDataCodingSettings(boolean ignoreOptionalDataCodingSettings) {
        this.ignoreOptionalDataCodingSettings = ignoreOptionalDataCodingSettings;
    }

    /**
     * Like the enquire-link interval, this is applied only after the next bind.
     */
    public void setTransactionInterval(int transactionInterval) {
        log.info("SmsSmppGate. setTransactionInterval = {}", transactionInterval);
        this.transactionInterval = transactionInterval;
    }

    /**
     * The list is stored by reference and handed out unchanged by the getters and getInfo.
     */
    public void setNumbersForIncomingSms(List<String> numbersForIncomingSms) {
        this.numbersForIncomingSms = numbersForIncomingSms;
    }

    public void setNumbersForIncomingCalls(List<String> numbersForIncomingCalls) {
        this.numbersForIncomingCalls = numbersForIncomingCalls;
    }

    /**
     * Changes the bytes of every later part, and for non-UCS2 alphabets the split sizes too, since
     * partLength measures the encoded length.
     */
    public void setWin1251Encoding(boolean smscEncodeWin1251) {
        this.encodeWin1251 = smscEncodeWin1251;
        log.info("SmsSmppGate. setWin1251Encoding = {}", this.encodeWin1251);
    }
}
