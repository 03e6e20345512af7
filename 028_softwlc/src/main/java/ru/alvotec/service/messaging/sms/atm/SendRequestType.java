package ru.alvotec.service.messaging.sms.atm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные отправки
 *
 *
 * <p>
 * Java class for SendRequestType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType name="SendRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="receiverNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="senderNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="messageText" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendRequestType", propOrder = {
    "receiverNumber",
    "senderNumber",
    "messageText"
})
public class SendRequestType {

    // FIELD access binds these fields directly, so renaming a field changes the XML element name
    // unless an XmlElement name is added.
    protected String receiverNumber;
    protected String senderNumber;
    // propOrder fixes the element sequence as receiver, sender, text; it has to follow the schema
    // sequence and list every bound field.
    protected String messageText;

    /**
     * Gets the value of the receiverNumber property.
     *
     * @return possible object is {@link String }
     */
    public String getReceiverNumber() {
        return receiverNumber;
    }

    /**
     * Sets the value of the receiverNumber property.
     *
     * @param value allowed object is {@link String }
     */
    public void setReceiverNumber(String value) {
        this.receiverNumber = value;
    }

    /**
     * Gets the value of the senderNumber property.
     *
     * @return possible object is {@link String }
     */
    public String getSenderNumber() {
        return senderNumber;
    }

    /**
     * Sets the value of the senderNumber property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSenderNumber(String value) {
        this.senderNumber = value;
    }

    /**
     * Gets the value of the messageText property.
     *
     * @return possible object is {@link String }
     */
    public String getMessageText() {
        return messageText;
    }

    /**
     * Sets the value of the messageText property.
     *
     * @param value allowed object is {@link String }
     */
    public void setMessageText(String value) {
        this.messageText = value;
    }

    @Override
    public String toString() {
        // Any null field prints as "null"; the message text is included in full, so logging this
        // writes the whole message body.
        return "Receiver: " + this.getReceiverNumber()
                + "; sender: " + this.getSenderNumber()
                + "; message: " + this.getMessageText();
    }
}
