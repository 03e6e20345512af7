package org.cyberix.radius.nbi.object.profile;

/**
 * Parameters an initialization link (and a NAS) may carry for the access point it initializes:
 * the firmware to install and the captive portal settings.
 */
public enum InitLinkParam {
    FirmwareName, apCaptivePortalVirtualPortalName, apCaptivePortalAdminMode
}
