/*
 * Adds a mail flag to the set of supported operations and carries it in JSON next to the base
 * fields, under the key mailTuned.
 */
package org.cyberix.softwlc.notification;

import org.json.JSONObject;

public final class ConfigurationInfo extends SupportedOperations {

    public static final String MAIL_TUNED = "mailTuned";

    /**
     * Stays false for objects built with the no-argument constructor.
     */
    private boolean mailTuned = false;

    public ConfigurationInfo() {}

    /**
     * The base constructor reads the six operation fields first. After that, mailTuned must be
     * present as a boolean, because getBoolean throws JSONException otherwise.
     */
    public ConfigurationInfo(final JSONObject json) {
        super(json);
        this.mailTuned = json.getBoolean(MAIL_TUNED);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(MAIL_TUNED, mailTuned);
    }

    public boolean isMailTuned() {
        return mailTuned;
    }

    public ConfigurationInfo setMailTuned(boolean mailTuned) {
        this.mailTuned = mailTuned;
        return this;
    }

    /**
     * The gateway's name for the mail flag; it is sent as "mailTuned".
     */
    public ConfigurationInfo setEmailEnabled(boolean emailEnabled) {
        return setMailTuned(emailEnabled);
    }

    /**
     * Puts mailTuned first, then a semicolon, then the base class text.
     */
    @Override
    public String toString() {
        return "ConfigurationInfo{" +
                "mailTuned=" + mailTuned + ";" + super.toString() +
                '}';
    }
}
