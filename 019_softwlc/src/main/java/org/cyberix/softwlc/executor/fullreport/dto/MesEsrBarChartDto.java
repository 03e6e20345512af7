/*
 * Describes one bar of the MES/ESR chart: the device it belongs to, the time bucket label, the
 * measured value and the legend text. All four are fixed by the constructor and exposed through
 * getters and setters, with no checks.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A bar of a MES/ESR device chart.
 */
public class MesEsrBarChartDto implements ReportDto {
    private String deviceName;
    private String date;
    /**
     * Boxed, so a bar can hold null instead of a measured value.
     */
    private Integer data;
    private String legend;

    public MesEsrBarChartDto(String deviceName, String date, Integer data, String legend) {
        this.deviceName = deviceName;
        this.date = date;
        this.data = data;
        this.legend = legend;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getData() {
        return data;
    }

    public void setData(Integer data) {
        this.data = data;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }
}
