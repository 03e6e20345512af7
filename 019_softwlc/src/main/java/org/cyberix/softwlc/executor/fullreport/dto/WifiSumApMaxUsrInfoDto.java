/*
 * One row of the access-point summary listing: a name, a type and a domain as text, plus a client
 * count. All four are passed to the constructor and exposed through getters and setters without
 * any checks.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A row of the Wi-Fi summary table of access points with most users.
 */
public class WifiSumApMaxUsrInfoDto implements ReportDto {
    private String name;
    private String type;
    private String domain;
    /**
     * Boxed, so a missing count stays null rather than turning into zero.
     */
    private Integer clients;

    public WifiSumApMaxUsrInfoDto(String name, String type, String domain, Integer clients) {
        this.name = name;
        this.type = type;
        this.domain = domain;
        this.clients = clients;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Integer getClients() {
        return clients;
    }

    public void setClients(Integer clients) {
        this.clients = clients;
    }
}
