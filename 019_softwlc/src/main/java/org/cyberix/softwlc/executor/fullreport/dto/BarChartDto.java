/*
 * Mutable bar of a chart with a text category, a boxed integer value and a series name. The fields
 * have no defaults and are not checked, so each may be null.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A bar of a bar chart: the category (date), its value and the series (legend).
 */
public class BarChartDto implements ReportDto {
    private String date;
    /**
     * Boxed, so a bar can carry null as its value.
     */
    private Integer value;
    private String legend;

    public BarChartDto(String date, Integer value, String legend) {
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

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }
}
