/*
 * Mutable holder for one row of statistics for a traffic type: a type label, incoming and outgoing
 * traffic as doubles, and counts of unique MACs and unique clients. All five values are set
 * through the constructor and can be replaced later through the setters.
 */
package org.cyberix.softwlc.executor.fullreport;

public class DomainStat {
    private String trafficType;
    private Double incomingTraffic;
    private Double outgoingTraffic;
    private Long uniqueMacCount;
    private Long uniqueClientsCount;

    /**
     * Arguments are stored as given, in parameter order. Every field is a wrapper type, so any of
     * them may be null and code that reads them must allow for that.
     */
    public DomainStat(String trafficType, Double incomingTraffic, Double outgoingTraffic, Long uniqueMacCount,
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

    public Double getIncomingTraffic() {
        return incomingTraffic;
    }

    public void setIncomingTraffic(Double incomingTraffic) {
        this.incomingTraffic = incomingTraffic;
    }

    public Double getOutgoingTraffic() {
        return outgoingTraffic;
    }

    public void setOutgoingTraffic(Double outgoingTraffic) {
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
