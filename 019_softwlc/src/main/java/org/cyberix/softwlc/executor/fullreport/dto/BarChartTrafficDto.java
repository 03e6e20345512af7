package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A bar of a traffic bar chart: the category (date), the traffic and the series (legend).
 */
public class BarChartTrafficDto implements ReportDto {
    private String date;
    private Double value;
    private String legend;

    public BarChartTrafficDto(String date, Double value, String legend) {
        this.date = date;
        this.value = value;
        this.legend = legend;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }
}
