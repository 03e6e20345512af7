/*
 * Lombok @Data holder pairing SMS text with its encoded bytes.
 */
package org.cyberix.softwlc.notification.service.object;

import lombok.Data;

@Data
public class SmsTextEncodingObject {
    public byte[] smsTextEncoded;

    private String smsText;
}
