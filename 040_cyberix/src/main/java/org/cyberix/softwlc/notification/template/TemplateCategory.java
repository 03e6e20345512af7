/*
 * Template categories, which TemplateItem writes and reads as these exact constant names.
 */
package org.cyberix.softwlc.notification.template;

public enum  TemplateCategory {
    portal,
    wifiCab;
}
