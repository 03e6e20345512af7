package org.cyberix.radius.nbi.object.tls;

/**
 * Data of a TLS client certificate to issue for a RADIUS user: validity in days, e-mail domain, country.
 */
public class TlsCrtData {
    private int period;
    private String emailDomain;
    private String country;

    public TlsCrtData() {
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    public void setEmailDomain(String emailDomain) {
        this.emailDomain = emailDomain;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
