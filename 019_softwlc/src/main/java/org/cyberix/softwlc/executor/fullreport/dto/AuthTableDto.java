/*
 * Row bean for an authentication table: one count per authentication method, plus a time label and
 * an Instant. isEmpty lets a caller tell whether a row has any non-zero count. It implements the
 * marker ReportDto, which declares no methods.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

import java.time.Instant;

public class AuthTableDto implements ReportDto {
    private String timeStr;
    private Instant time;
    private int none;
    private int peap;
    private int tls;
    private int ttls;
    private int pwd;
    private int sim;
    private int aka;
    private int akaPrime;

    public AuthTableDto() {
    }

    /**
     * Fills the label and all eight counts but leaves time null; set it through setTime when it is
     * needed.
     */
    public AuthTableDto(String timeStr, int none, int peap, int tls, int ttls, int pwd, int sim, int aka, int akaPrime) {
        this.timeStr = timeStr;
        this.none = none;
        this.peap = peap;
        this.tls = tls;
        this.ttls = ttls;
        this.pwd = pwd;
        this.sim = sim;
        this.aka = aka;
        this.akaPrime = akaPrime;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    public Instant getTime() {
        return time;
    }

    public void setTime(Instant time) {
        this.time = time;
    }

    public int getNone() {
        return none;
    }

    public void setNone(int none) {
        this.none = none;
    }

    public int getPeap() {
        return peap;
    }

    public void setPeap(int peap) {
        this.peap = peap;
    }

    public int getTls() {
        return tls;
    }

    public void setTls(int tls) {
        this.tls = tls;
    }

    public int getTtls() {
        return ttls;
    }

    public void setTtls(int ttls) {
        this.ttls = ttls;
    }

    public int getPwd() {
        return pwd;
    }

    public void setPwd(int pwd) {
        this.pwd = pwd;
    }

    public int getSim() {
        return sim;
    }

    public void setSim(int sim) {
        this.sim = sim;
    }

    public int getAka() {
        return aka;
    }

    public void setAka(int aka) {
        this.aka = aka;
    }

    public int getAkaPrime() {
        return akaPrime;
    }

    public void setAkaPrime(int akaPrime) {
        this.akaPrime = akaPrime;
    }

    /**
     * Returns {@code true} if all methods of authorization contain zero value.
     *
     * @return {@code true} if all methods of authorization are zero, else {@code false}.
     */
    public boolean isEmpty() {
        // Bitwise OR is zero only when every operand is zero, whatever their signs. For example,
        // peap 2 with all others 0 gives 2, so the result is false.
        return (none | peap | tls | ttls | pwd | sim | aka | akaPrime) == 0;
    }
}
