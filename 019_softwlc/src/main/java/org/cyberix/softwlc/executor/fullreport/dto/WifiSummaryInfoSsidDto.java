/*
 * Mutable bean describing one SSID row in a Wi-Fi summary: id, name, status, user and access-point
 * counts, and the domain name. It implements the marker ReportDto, which declares no methods. The
 * counts are boxed Integers, so a row can carry null where a count is absent.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

public class WifiSummaryInfoSsidDto implements ReportDto {
    private String id;
    private String name;
    private String status;
    private Integer usrCount;
    private Integer apCount;
    private Integer apVapUpCount;
    private String domainName;

    /**
     * Stores the seven arguments in the order given. The three Integer counts sit next to each
     * other, so passing them in the wrong order compiles without any error.
     */
    public WifiSummaryInfoSsidDto(
            String id, String name, String status, Integer usrCount, Integer apCount, Integer apVapUpCount, String domainName) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.usrCount = usrCount;
        this.apCount = apCount;
        this.apVapUpCount = apVapUpCount;
        this.domainName = domainName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getUsrCount() {
        return usrCount;
    }

    public void setUsrCount(Integer usrCount) {
        this.usrCount = usrCount;
    }

    public Integer getApCount() {
        return apCount;
    }

    public void setApCount(Integer apCount) {
        this.apCount = apCount;
    }

    public Integer getApVapUpCount() {
        return apVapUpCount;
    }

    public void setApVapUpCount(Integer apVapUpCount) {
        this.apVapUpCount = apVapUpCount;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
