/*
 * Mutable bean holding one traffic-type row of domain statistics: incoming and outgoing traffic as
 * strings, and unique MAC and client counts. It implements the marker ReportDto, which has no
 * methods. Traffic amounts are strings, so any number formatting happens before they reach this
 * object.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

public class DomainStatTableDto implements ReportDto {
    private String trafficType;
    private String incomingTraffic;
    private String outgoingTraffic;
    private Long uniqueMacCount;
    private Long uniqueClientsCount;

    /**
     * Arguments are positional. The two traffic strings are adjacent, as are the two Long counts,
     * so swapping either pair still compiles. The counts are boxed and may be null.
     */
    public DomainStatTableDto(String trafficType, String incomingTraffic,
                              String outgoingTraffic, Long uniqueMacCount,
                              Long uniqueClientsCount) {
        this.trafficType = trafficType;
        this.incomingTraffic = incomingTraffic;
        this.outgoingTraffic = outgoingTraffic;
        this.uniqueMacCount = uniqueMacCount;
        this.uniqueClientsCount = uniqueClientsCount;
    }

    public String getTrafficType() {
        return trafficType;
    }

    public void setTrafficType(String trafficType) {
        this.trafficType = trafficType;
    }

    public String getIncomingTraffic() {
        return incomingTraffic;
    }

    public void setIncomingTraffic(String incomingTraffic) {
        this.incomingTraffic = incomingTraffic;
    }

    public String getOutgoingTraffic() {
        return outgoingTraffic;
    }

    public void setOutgoingTraffic(String outgoingTraffic) {
        this.outgoingTraffic = outgoingTraffic;
    }

    public Long getUniqueMacCount() {
        return uniqueMacCount;
    }

    public void setUniqueMacCount(Long uniqueMacCount) {
        this.uniqueMacCount = uniqueMacCount;
    }

    public Long getUniqueClientsCount() {
        return uniqueClientsCount;
    }

    public void setUniqueClientsCount(Long uniqueClientsCount) {
        this.uniqueClientsCount = uniqueClientsCount;
    }
}
