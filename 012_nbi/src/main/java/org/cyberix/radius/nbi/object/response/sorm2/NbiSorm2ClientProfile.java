package org.cyberix.radius.nbi.object.response.sorm2;

/**
 * SORM-2 client profile of the obsolete SetSorm2Client.
 */
public class NbiSorm2ClientProfile {

    public NbiSorm2ClientProfile() {
    }
}
