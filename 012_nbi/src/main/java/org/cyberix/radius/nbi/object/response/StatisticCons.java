package org.cyberix.radius.nbi.object.response;

/**
 * Selectors of the statistics requests.
 */
public final class StatisticCons {

    private StatisticCons() {
    }

    /** Family of SSIDs (and so of users) a statistic covers. */
    public enum ClientType {
        hotspot, enterprise, equipment
    }

    /** Direction of traffic and the radacct column summing it. */
    public enum TrafficType {
        in("acctinputoctets"), out("acctoutputoctets");

        private final String acctField;

        TrafficType(String acctField) {
            this.acctField = acctField;
        }

        public String getAcctField() {
            return acctField;
        }
    }
}
