package ru.alvotec.service.messaging.sms.atm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Статус отправки
 *
 *
 * <p>
 * Java class for SendResponseType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType name="SendResponseType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnCode" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="returnDescription" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendResponseType", propOrder = {
    "returnCode",
    "returnDescription"
})
public class SendResponseType {

    // Primitive int defaults to 0 when the element is absent from the response, so a missing code
    // cannot be told apart from an explicit 0.
    protected int returnCode;
    protected String returnDescription;

    /**
     * Gets the value of the returnCode property.
     *
     */
    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Sets the value of the returnCode property.
     *
     */
    public void setReturnCode(int value) {
        this.returnCode = value;
    }

    /**
     * Gets the value of the returnDescription property.
     *
     * @return possible object is {@link String }
     */
    public String getReturnDescription() {
        return returnDescription;
    }

    /**
     * Sets the value of the returnDescription property.
     *
     * @param value allowed object is {@link String }
     */
    public void setReturnDescription(String value) {
        this.returnDescription = value;
    }

    @Override
    public String toString() {
        // Used for logging; a missing description prints as "null".
        return "Code: " + this.getReturnCode()
                + "; descr: " + this.getReturnDescription();
    }
}
