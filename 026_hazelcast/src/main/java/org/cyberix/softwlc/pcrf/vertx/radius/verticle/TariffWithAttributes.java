/*
 * Mutable bean carrying a tariff name, its domain, a session timeout and an accounting interval,
 * with each field bound to the JSON key given in its Jackson annotation. Numeric fields use
 * wrapper types, so an unset value stays null rather than zero.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TariffWithAttributes {

    @JsonProperty("tariff")
    private String tariff;

    @JsonProperty("tariffDomain")
    private String tariffDomain;

    @JsonProperty("sessionTimeout")
    private Long sessionTimeout;

    @JsonProperty("acctInterval")
    private Integer acctInterval;

    /**
     * Copies all four fields from the given instance; a null argument throws NullPointerException
     * on the first field read.
     */
    public TariffWithAttributes(TariffWithAttributes tariffWithAttributes) {
        tariff = tariffWithAttributes.tariff;
        tariffDomain = tariffWithAttributes.tariffDomain;
        sessionTimeout = tariffWithAttributes.sessionTimeout;
        acctInterval = tariffWithAttributes.acctInterval;
    }

    /**
     * Leaves every field null until the setters or JSON binding fill them.
     */
    public TariffWithAttributes() {}

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getTariffDomain() {
        return tariffDomain;
    }

    public void setTariffDomain(String tariffDomain) {
        this.tariffDomain = tariffDomain;
    }

    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public Integer getAcctInterval() {
        return acctInterval;
    }

    public void setAcctInterval(Integer acctInterval) {
        this.acctInterval = acctInterval;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, e.g. with only tariff "x" set:
        // TariffWithAttributes{tariff='x', tariffDomain='null', sessionTimeout=null,
        // acctInterval=null}.
        final StringBuffer sb = new StringBuffer("TariffWithAttributes{");
        sb.append("tariff='").append(tariff).append('\'');
        sb.append(", tariffDomain='").append(tariffDomain).append('\'');
        sb.append(", sessionTimeout=").append(sessionTimeout);
        sb.append(", acctInterval=").append(acctInterval);
        sb.append('}');
        return sb.toString();
    }
}
