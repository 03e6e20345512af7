/*
 * Lombok data holder pairing an SMS text with its encoded bytes.
 */
package org.cyberix.softwlc.notification.service.object;

import lombok.Data;

/**
 * Field for encodedSmsText object
 */
@Data
public class SmsTextEncodingObject
{
    private String smsText;

    public byte[] smsTextEncoded;
}
