/*
 * Read-only view of one device row looked up by MAC, used for detail output. Each getter is bound
 * to a table column through @Column for autoMap, and @JsonProperty renames it for JSON output; for
 * example, fwVersion becomes firmware-version.
 */
package org.cyberix.softwlc.bob.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.davidmoten.rx.jdbc.annotations.Column;
import org.davidmoten.rx.jdbc.annotations.Query;

/**
 * The single ? is bound to the MAC passed through db.select(DetailDevice.class).parameters(mac).
 */
@Query("select * from device where mac = ?")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize(as = DetailDevice.class)
public interface DetailDevice extends Device {
    @Column("ip")
    @JsonProperty("ip")
    String getIp();

    @Column("vsp")
    @JsonProperty("vsp")
    String getVsp();

    @Column("office")
    @JsonProperty("office")
    String getOffice();

    @Column("city")
    @JsonProperty("city")
    String getCity();

    @Column("fwVersion")
    @JsonProperty("firmware-version")
    String getFwVersion();

    @Column("serialNumber")
    @JsonProperty("serial-number")
    String getSerialNumber();

    @Column("fullAddress")
    @JsonProperty("full-address")
    String getFullAddress();

    /**
     * Left out of JSON, but H2DeviceRepository compares it with lastUpdated to drop rows older
     * than the latest update pass.
     */
    @Column("updated")
    @JsonIgnore
    long getUpdated();
}
