/*
 * Immutable row of the AP status report. It holds the device's MAC, IP and address, a problem
 * text, an info text and two integer flags. The five text fields become the row's report cells;
 * the two Integer fields are only read through their getters.
 */
package org.cyberix.softwlc.executor.dto.report;

import java.util.Arrays;
import java.util.List;

/**
 * One access point row of the AP status report.
 */
public class ApStatusRowDTO implements ReportRow {

    private final String mac;
    private final String ip;
    private final String address;
    private final String problem;
    private final String info;
    /**
     * Boxed, so null is allowed; this field is not part of the report cells.
     */
    private final Integer available;
    /**
     * Boxed like available and likewise left out of the report cells.
     */
    private final Integer status;

    public ApStatusRowDTO(String mac, String ip, String address, String problem, String info,
                          Integer available, Integer status) {
        this.mac = mac;
        this.ip = ip;
        this.address = address;
        this.problem = problem;
        this.info = info;
        this.available = available;
        this.status = status;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public String getAddress() {
        return address;
    }

    public String getProblem() {
        return problem;
    }

    public String getInfo() {
        return info;
    }

    public Integer getAvailable() {
        return available;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Cells in the order of the apStatus.csv header.
     */
    @Override
    public List<String> getReportRowElements() {
        // Gives five cells: available and status are left out. Arrays.asList returns a fixed-size
        // list, and a null field becomes a null cell.
        return Arrays.asList(mac, ip, address, problem, info);
    }
}
