/**
 * Puts this package's JAXB-bound types and elements in the service namespace.
 */
@XmlSchema(namespace = "http://www.alvotec.ru/service/messaging/sms/atm")
package ru.alvotec.service.messaging.sms.atm;

import javax.xml.bind.annotation.XmlSchema;
