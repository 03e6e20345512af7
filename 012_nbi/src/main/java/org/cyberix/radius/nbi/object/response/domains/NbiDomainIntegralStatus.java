/*
 * Tallies the access points of a domain as four counts: ok, warning, alarm and offline. The counts
 * are filled by calling setByCode once per status, and any count not reported stays 0.
 */
package org.cyberix.radius.nbi.object.response.domains;

import org.cyberix.radius.nbi.storage.geo.APIntegralStatusValue;

/**
 * The access points of a domain counted by integral status.
 */
public class NbiDomainIntegralStatus {
    private String domain;
    private int ok;
    private int warning;
    private int alarm;
    private int offline;

    public NbiDomainIntegralStatus() {
    }

    /**
     * Starts with all four counts at 0.
     */
    public NbiDomainIntegralStatus(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getOk() {
        return ok;
    }

    public void setOk(int ok) {
        this.ok = ok;
    }

    public int getWarning() {
        return warning;
    }

    public void setWarning(int warning) {
        this.warning = warning;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    /** Sets the count of the status; an unknown status (null) is ignored. */
    public void setByCode(APIntegralStatusValue status, int count) {
        // Returns before the switch, because switching on a null enum throws NullPointerException.
        if (status == null) {
            return;
        }
        // Assigns rather than adds: setByCode(WARNING, 3) followed by setByCode(WARNING, 2) leaves
        // warning at 2.
        switch (status) {
            case OK:
                ok = count;
                break;
            case WARNING:
                warning = count;
                break;
            case ALARM:
                alarm = count;
                break;
            // Every status other than OK, WARNING and ALARM is counted as offline.
            default:
                offline = count;
                break;
        }
    }
}
