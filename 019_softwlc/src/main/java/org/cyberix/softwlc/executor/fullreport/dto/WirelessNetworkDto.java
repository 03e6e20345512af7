/*
 * Holds one wireless-network row: name, domain, description and last update date as text, plus an
 * SsidSettings object. Every value is stored exactly as given, with no checks or formatting.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

import org.cyberix.softwlc.executor.fullreport.SsidSettings;

/**
 * A row of the wireless networks table.
 */
public class WirelessNetworkDto implements ReportDto {
    private String name;
    private String domain;
    private String descr;
    /**
     * The constructor and setter keep the reference they are given, not a copy, so this row and
     * the caller share one SsidSettings instance.
     */
    private SsidSettings ssidSettings;
    private String updateDate;

    public WirelessNetworkDto(String name, String domain, String descr, SsidSettings ssidSettings, String updateDate) {
        this.name = name;
        this.domain = domain;
        this.descr = descr;
        this.ssidSettings = ssidSettings;
        this.updateDate = updateDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public SsidSettings getSsidSettings() {
        return ssidSettings;
    }

    public void setSsidSettings(SsidSettings ssidSettings) {
        this.ssidSettings = ssidSettings;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
}
