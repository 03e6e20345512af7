package org.cyberix.softwlc.notification.stub.sms;

/**
 * One SMS as a stand-in provider or device accepted it: which stand-in took it, the recipient as
 * the gateway sent it, and the text (for the template providers, the template and its variables).
 */
public record Sms(String gateway, String phone, String text) {
}
