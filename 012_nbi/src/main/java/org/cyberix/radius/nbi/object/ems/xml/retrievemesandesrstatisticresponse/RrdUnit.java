package org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse;

/**
 * One point of an RRD series: time (epoch ms) and value.
 */
public class RrdUnit {
    private Long time;
    private Double value;

    public RrdUnit() {
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
