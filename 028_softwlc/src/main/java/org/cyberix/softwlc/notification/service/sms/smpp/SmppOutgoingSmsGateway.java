/*
 * Sends SMS over SMPP. The constructor reads the "connection" block of the "smpp.conf" gateway
 * once into fields. sendMessage then cuts the text into fixed-length character parts, encodes each
 * part and submits it as its own short message over the session that SmppService returns. When
 * there are several parts and server-side concatenation is enabled, all parts share one random
 * reference number, a total count and a per-part sequence number, so the SMSC can join them. The
 * ids of the parts are gathered into a CodeDetail, and the first failed submit stops the rest and
 * is rethrown as NgwException.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

import com.typesafe.config.Config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.object.SmsTextEncodingObject;
import org.cyberix.softwlc.notification.service.response.ResponseCodeType;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.jsmpp.bean.Alphabet;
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
import org.jsmpp.session.SMPPSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Реализация исходящего шлюза SMS для системы отправки SMPP
 *
 */
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = "smpp.conf")
public class SmppOutgoingSmsGateway implements OutgoingSmsGateway {

  private static final Logger log = LoggerFactory.getLogger(SmppOutgoingSmsGateway.class);
  /**
   * Uses the SMPP relative-time format (trailing R) and is sent unchanged with every part.
   */
  private static final String VALIDITY_PERIOD = "000000001000000R";
  /**
   * Part limits are counted in Java chars of the text; 67 applies only to UCS2, and 254 applies to
   * every other alphabet, where a part is also kept within 254 encoded bytes.
   */
  private static final int MAX_MSG_LENGTH_UTF_16 = 67;
  private static final int MAX_MSG_LENGTH_UTF_8 = 254;
  /**
   * Returned by getName and used as the prefix of the detail text in sendMessage.
   */
  private final String name = "smpp";
  private final SmppService smppService;
  private String serviceType;
  private TypeOfNumber sourceAddressTypeOfNumber;
  private NumberingPlanIndicator sourceAddressNumberingPlanIndicator;
  private String sourceAddress;
  private TypeOfNumber destAddressTypeOfNumber;
  private NumberingPlanIndicator destAddressNumberingPlanIndicator;
  /**
   * These defaults are always overwritten by init, because every key is read from the
   * configuration.
   */
  private String destAddressReplacePrefix = "";
  private String destAddressReplacePrefixWith = "";
  private byte protocolId = 0;
  private byte priorityFlag = 3;
  private Alphabet alphabet;
  private boolean encodeWin1251;
  private boolean concatLongSmsText;
  private MessageClass messageClass;
  private boolean compressed;
  private MessageMode messageMode;
  private MessageType messageType;
  private GSMSpecificFeature gsmSpecificFeature;
  private boolean ignoreOptionalDataCodingSettings;
  /**
   * Supplies the concatenation reference number, which is cut to 16 bits when it is used.
   */
  private final Random random = new Random();

  /**
   * All settings are fixed here, and no later call changes them, so configuration changes take
   * effect only when a new bean is built.
   */
  public SmppOutgoingSmsGateway(GatewayConfigurationHolder holder, SmppService smppService) {
    this.smppService = smppService;
    Gateway gateway = holder.getGateway("smpp.conf");
    init(gateway);
  }

  private void init(Gateway gateway) {

    Config config = gateway.getConfig();

    // настройки соединения с SMСC
    Config connection = config.getConfig("connection");

    // Keeps at most the first 20 characters of the sender; shorter values pass through unchanged.
    sourceAddress = StringUtils.substring(connection.getString("source_addr"), 0, 20);
    destAddressReplacePrefix = connection.getString("dest_addr_replace_prefix");
    destAddressReplacePrefixWith = connection.getString("dest_addr_replace_prefix_with");
    // The casts keep only the low 8 bits, so a configured 256 would be sent as 0.
    protocolId = (byte) connection.getInt("protocol_id");
    priorityFlag = (byte) connection.getInt("priority_flag");
    encodeWin1251 = connection.getBoolean("encode_to_win1251");
    concatLongSmsText = connection.getBoolean("concat_long_text_on_server");
    compressed = connection.getBoolean("compressed");
    ignoreOptionalDataCodingSettings = connection.getBoolean("ignore_optional_data_coding_settings");

    // Every key here is required, because Typesafe Config throws on a missing path; unknown values
    // are mapped to defaults by the setters below.
    setServiceType(connection.getString("service_type"));
    setMessageType(connection.getString("message_type"));
    setMessageMode(connection.getString("message_mode"));
    setGsmSpecificFeature(connection.getString("gsm_specific_feature"));

    setSourceAddressTypeOfNumber(connection.getString("source_addr_number_type"));
    setSourceAddressNumberingPlanIndicator(connection.getString("source_addr_numbering_plan_indicator"));
    setDestAddressNumberingPlanIndicator(connection.getString("dest_addr_numbering_plan_indicator"));
    setDestAddressTypeOfNumber(connection.getString("dest_addr_number_type"));

    setEncoding(connection.getInt("encoding"));
    setMessageClass(connection.getInt("message_class"));
  }

  /**
   * Разбивает текст на части и отправляет каждую часть в шлюз, при необходимости
   * с параметрами склейки длинного сообщения на стороне сервера
   */
  private CodeDetail sendSMPPSms(String phoneNumber, String message) throws NgwException {
    CodeDetail codeDetail = new CodeDetail();
    // An empty text yields an empty list, so nothing is submitted and the result reports 0 parts
    // with no ids.
    List<SmsTextEncodingObject> messages = splitMessage(message, alphabet);
    List<String> messageIds = new ArrayList<>(messages.size());
    int messageArraySize = messages.size();
    // A single part is always sent plain, even when concatenation is enabled.
    if (messages.size() > 1 && concatLongSmsText) {
      // The random int is cast to short, and every part of this message carries the same reference
      // so that the SMSC can group them.
      OptionalParameter.Short sarMsgRefNum = OptionalParameters.newSarMsgRefNum((short) random.nextInt());
      OptionalParameter sarTotalSegments = OptionalParameters.newSarTotalSegments(messageArraySize);
      // Sequence numbers start at 1; for example, 150 chars in UCS2 become parts of 67, 67 and 16
      // chars, sent with total 3 and sequences 1, 2 and 3.
      for (int i = 0; i < messageArraySize; i++) {
        int seqNum = i + 1;
        OptionalParameter sarSegmentSeqnum = OptionalParameters.newSarSegmentSeqnum(seqNum);
        // If a later part throws, the earlier parts have already been submitted, and the caller
        // gets only the exception.
        String id = submitShortMessage(phoneNumber, messages.get(i), sarMsgRefNum, sarSegmentSeqnum,
            sarTotalSegments);
        messageIds.add(id);
      }
      codeDetail.setMessageIds(messageIds);
      codeDetail.setParts(messageArraySize);
    } else {
      // Without concatenation, each part is an independent SMS, so a long text arrives as several
      // separate messages.
      for (SmsTextEncodingObject object : messages) {
        String id = submitShortMessage(phoneNumber, object, null, null, null);
        messageIds.add(id);
      }
    }

    // Both branches end here, so the result always holds one id per submitted part, in order.
    codeDetail.setParts(messageArraySize);
    codeDetail.setMessageIds(messageIds);
    return codeDetail;
  }

  private String submitShortMessage(String phoneNumber, SmsTextEncodingObject smsTextEncodingObject,
      OptionalParameter sarMsgRefNum, OptionalParameter sarSegmentSeqnum,
      OptionalParameter sarTotalSegments) throws NgwException {
    // Rewrites the leading prefix of the number; for example, prefix "8" with "+7" turns
    // "89001234567" into "+79001234567". An empty prefix turns the rewrite off.
    if (!destAddressReplacePrefix.isEmpty() && phoneNumber.startsWith(destAddressReplacePrefix)) {
      phoneNumber = destAddressReplacePrefixWith
          + phoneNumber.substring(destAddressReplacePrefix.length());
    }

    try {
      log.debug("Message send to number {}", phoneNumber);
      String messageId;
      // Concatenation parameters are attached only when all three are present; otherwise the part
      // goes out as a plain message.
      if (sarMsgRefNum != null && sarSegmentSeqnum != null && sarTotalSegments != null) {
        messageId = submitShortMessageWithConcatting(phoneNumber,
            smsTextEncodingObject.getSmsTextEncoded(), sarMsgRefNum, sarSegmentSeqnum,
            sarTotalSegments);
      }
      else {
        messageId = submitShortMessageWithoutConcatting(phoneNumber,
            smsTextEncodingObject.getSmsTextEncoded());
      }
      log.debug("Message with id {} was sent to number {}", messageId, phoneNumber);
      return messageId;
    } catch (Exception e) {
      String errorText = "Failed to send to number " + phoneNumber + ". " + e.getMessage();
      log.error(errorText, e);
      throw new NgwException(StatusCode.ERROR_SENDING_TO_SMPP_GATE, e, errorText);
    }
  }

  /**
   * Submits one part with no optional parameters and returns the message id that the SMSC
   * assigned.
   */
  private String submitShortMessageWithoutConcatting(String phoneNumber, byte[] message)
      throws Exception {
    GeneralDataCoding coding;
    // When the flag is set, only the alphabet goes into data_coding; otherwise the message class
    // and the compression flag are added.
    if (ignoreOptionalDataCodingSettings) {
      coding = new GeneralDataCoding(alphabet);
    }
    else {
      coding = new GeneralDataCoding(alphabet, messageClass, compressed);
    }
    SMPPSession session = smppService.getConnection();
    // Requests a delivery receipt on both success and failure; the empty schedule means immediate
    // delivery, and replace_if_present and sm_default_msg_id are both 0.
    return session.submitShortMessage(serviceType, sourceAddressTypeOfNumber,
        sourceAddressNumberingPlanIndicator, sourceAddress, destAddressTypeOfNumber,
        destAddressNumberingPlanIndicator, phoneNumber,
        new ESMClass(messageMode, messageType, gsmSpecificFeature), protocolId, priorityFlag, "",
        VALIDITY_PERIOD, new RegisteredDelivery(SMSCDeliveryReceipt.SUCCESS_FAILURE),
        (byte) 0, coding, (byte) 0, message);
  }

  /**
   * Same as the plain submit, except that the reference, sequence and total are appended as
   * optional parameters.
   */
  private String submitShortMessageWithConcatting(String phoneNumber, byte[] message,
      OptionalParameter sarMsgRefNum, OptionalParameter sarSegmentSeqnum,
      OptionalParameter sarTotalSegments) throws Exception {
    GeneralDataCoding coding;
    if (ignoreOptionalDataCodingSettings) {
      coding = new GeneralDataCoding(alphabet);
    }
    else {
      coding = new GeneralDataCoding(alphabet, messageClass, compressed);
    }
    SMPPSession session = smppService.getConnection();
    return session.submitShortMessage(serviceType, sourceAddressTypeOfNumber,
        sourceAddressNumberingPlanIndicator, sourceAddress, destAddressTypeOfNumber,
        destAddressNumberingPlanIndicator, phoneNumber,
        new ESMClass(messageMode, messageType, gsmSpecificFeature), protocolId, priorityFlag, "",
        VALIDITY_PERIOD, new RegisteredDelivery(SMSCDeliveryReceipt.SUCCESS_FAILURE),
        (byte) 0, coding, (byte) 0, message, sarMsgRefNum, sarSegmentSeqnum, sarTotalSegments);
  }

  /**
   * The OK code is set only after every part has been submitted; any failure leaves this method
   * through the NgwException instead.
   */
  @Override
  public CodeDetail sendMessage(Message message) throws NgwException {
    CodeDetail codeDetail = sendSMPPSms(message.getPhone(), message.getText());
    codeDetail.setCode(ResponseCodeType.OK.getValue());
    codeDetail.setDetail(String.format("%s: send sms on number: %s, text: %s", name,
        message.getPhone(), message.getText()));
    return codeDetail;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Cuts by character count from the front, so with single-byte text only the last part can be
   * shorter; for example, 600 such chars in a non-UCS2 alphabet give parts of 254, 254 and 92.
   */
  private ArrayList<SmsTextEncodingObject> splitMessage(String smsText, Alphabet alphabet) {
    ArrayList<SmsTextEncodingObject> smsTextEncodingObjects = new ArrayList<>();
    int partLength;
    if (alphabet == Alphabet.ALPHA_UCS2) {
      partLength = MAX_MSG_LENGTH_UTF_16;
    }
    else {
      partLength = MAX_MSG_LENGTH_UTF_8;
    }
    // A part is also kept within 254 encoded bytes, so multi-byte text gives shorter parts.
    while (smsText.length() > partLength(smsText, partLength, alphabet)) {
      String subString = smsText.substring(0, partLength(smsText, partLength, alphabet));
      SmsTextEncodingObject smsTextEncodingObject = new SmsTextEncodingObject();
      smsTextEncodingObject.setSmsText(subString);
      smsTextEncodingObject.setSmsTextEncoded(encodeString(subString, alphabet));
      smsText = smsText.substring(subString.length());
      smsTextEncodingObjects.add(smsTextEncodingObject);
    }
    // This check keeps an empty remainder from becoming an extra part, which also covers an exact
    // multiple of the part length.
    if (smsText.length() > 0) {
      SmsTextEncodingObject smsTextEncodingObject = new SmsTextEncodingObject();
      smsTextEncodingObject.setSmsText(smsText);
      smsTextEncodingObject.setSmsTextEncoded(encodeString(smsText, alphabet));
      smsTextEncodingObjects.add(smsTextEncodingObject);
    }
    return smsTextEncodingObjects;

  }

  private int partLength(String smsText, int partLength, Alphabet alphabet) {
    int length = Math.min(partLength, smsText.length());
    while (length > 1 && encodeString(smsText.substring(0, length), alphabet).length > MAX_MSG_LENGTH_UTF_8) {
      length--;
    }
    return length;
  }

  /**
   * The cp1251 flag takes priority over the alphabet; otherwise UCS2 is encoded as UTF-16BE (2
   * bytes per char, so a 67-char part is 134 bytes), and every other alphabet as UTF-8.
   */
  private byte[] encodeString(String smsText, Alphabet alphabet) {
    if (encodeWin1251) {
      return smsText.getBytes(Charset.forName("cp1251"));
    }
    else if (alphabet == Alphabet.ALPHA_UCS2) {
      return smsText.getBytes(StandardCharsets.UTF_16BE);
    }
    else {
      return smsText.getBytes(StandardCharsets.UTF_8);
    }

  }

  /**
   * Nothing is released here; sessions are taken from SmppService on each submit.
   */
  @Override
  public void destroyGate() {
  }

  @Override
  public GatewayInfo getInfo() {
    // Reports only the name, together with fixed flags and empty lists; none of it depends on
    // configuration.
    return new GatewayInfo(getName(), true, false, false, false, Collections.emptyList(),
        Collections.emptyList());
  }

  /**
   * matches requires the whole string, so only these exact upper-case codes are kept; any other
   * value is sent as an empty service type.
   */
  private void setServiceType(String serviceType) {
    if (serviceType.matches("CMT|CPT|VMN|VMA|WAP|USSD")) {
      this.serviceType = serviceType;
    }
    else {
      this.serviceType = "";
    }
  }

  /**
   * The whitelist keeps valueOf from throwing on an unknown name; any value not listed falls back
   * to UNKNOWN.
   */
  private void setSourceAddressTypeOfNumber(String sourceAddressTypeOfNumber) {
    if (sourceAddressTypeOfNumber
        .matches("UNKNOWN|INTERNATIONAL|NATIONAL|NETWORK_SPECIFIC|SUBSCRIBER_NUMBER|ALPHANUMERIC|ABBREVIATED")) {
      this.sourceAddressTypeOfNumber = TypeOfNumber.valueOf(sourceAddressTypeOfNumber);
    }
    else {
      this.sourceAddressTypeOfNumber = TypeOfNumber.UNKNOWN;
    }
  }

  /**
   * The same pattern as the type-of-number setters applies here: exact names only, and any other
   * value becomes UNKNOWN.
   */
  private void setSourceAddressNumberingPlanIndicator(String sourceAddressNumberingPlanIndicator) {
    if (sourceAddressNumberingPlanIndicator
        .matches("UNKNOWN|ISDN|DATA|TELEX|LAND_MOBILE|NATIONAL|PRIVATE|ERMES|INTERNET|WAP")) {
      this.sourceAddressNumberingPlanIndicator = NumberingPlanIndicator
          .valueOf(sourceAddressNumberingPlanIndicator);
    }
    else {
      this.sourceAddressNumberingPlanIndicator = NumberingPlanIndicator.UNKNOWN;
    }
  }

  private void setDestAddressTypeOfNumber(String destAddressTypeOfNumber) {
    if (destAddressTypeOfNumber
        .matches("UNKNOWN|INTERNATIONAL|NATIONAL|NETWORK_SPECIFIC|SUBSCRIBER_NUMBER|ALPHANUMERIC|ABBREVIATED")) {
      this.destAddressTypeOfNumber = TypeOfNumber.valueOf(destAddressTypeOfNumber);
    }
    else {
      this.destAddressTypeOfNumber = TypeOfNumber.UNKNOWN;
    }
  }

  private void setDestAddressNumberingPlanIndicator(String destAddressNumberingPlanIndicator) {
    if (destAddressNumberingPlanIndicator
        .matches("UNKNOWN|ISDN|DATA|TELEX|LAND_MOBILE|NATIONAL|PRIVATE|ERMES|INTERNET|WAP")) {
      this.destAddressNumberingPlanIndicator = NumberingPlanIndicator
          .valueOf(destAddressNumberingPlanIndicator);
    }
    else {
      this.destAddressNumberingPlanIndicator = NumberingPlanIndicator.UNKNOWN;
    }
  }

  /**
   * The mapping is 0 to default, 1 to 8-bit, and every other value to UCS2; the result also
   * selects the part length in splitMessage and the byte encoding in encodeString.
   */
  private void setEncoding(int encoding) {
    switch (encoding) {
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
  }

  /**
   * Values 0, 2 and 3 map directly, while 1 and any other number give CLASS1; the class is used
   * only when optional data coding settings are not ignored.
   */
  private void setMessageClass(int messageClass) {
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
      default:
        this.messageClass = MessageClass.CLASS1;
        break;
    }
  }

  /**
   * The match is exact and case-sensitive, and any unmatched value, including "DATAGRAM", ends up
   * as DATAGRAM.
   */
  private void setMessageMode(String messageMode) {
    switch (messageMode) {
      case ("DEFAULT"):
        this.messageMode = MessageMode.DEFAULT;
        break;
      case ("TRANSACTION"):
        this.messageMode = MessageMode.TRANSACTION;
        break;
      case ("STORE_AND_FORWARD"):
        this.messageMode = MessageMode.STORE_AND_FORWARD;
        break;
      default:
        this.messageMode = MessageMode.DATAGRAM;
        break;
    }

  }

  /**
   * Any value outside the listed names becomes DEFAULT.
   */
  private void setMessageType(String messageType) {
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
      default:
        this.messageType = MessageType.DEFAULT;
        break;
    }
  }

  /**
   * Unmatched values become DEFAULT; the result is combined with the mode and the type into the
   * ESMClass of every submit.
   */
  private void setGsmSpecificFeature(String gsmSpecificFeature) {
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
      default:
        this.gsmSpecificFeature = GSMSpecificFeature.DEFAULT;
        break;
    }
  }

}
