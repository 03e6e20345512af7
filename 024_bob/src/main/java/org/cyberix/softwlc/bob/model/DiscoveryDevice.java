/*
 * View of device rows for the discovery listing, built by autoMap in getDiscoveryDevices. Column
 * names map to different JSON keys: mac becomes apID, domain becomes apGroup, realDomain becomes
 * apRtcGroup and vsp becomes vspNumber.
 */
package org.cyberix.softwlc.bob.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.davidmoten.rx.jdbc.annotations.Column;
import org.davidmoten.rx.jdbc.annotations.Query;

@Query("select * from device")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize(as = DiscoveryDevice.class)
public interface DiscoveryDevice extends Device{
    @Column("name")
    @JsonProperty("apName")
    String getName();

    @Column("mac")
    @JsonProperty("apID")
    String getMac();

    @Column("domain")
    @JsonProperty("apGroup")
    String getDomain();

    @Column("realDomain")
    @JsonProperty("apRtcGroup")
    String getRealDomain();

    @Column("city")
    @JsonProperty("grCity")
    String getCity();

    @Column("region")
    @JsonProperty("grRegion")
    String getRegion();

    @Column("bank")
    @JsonProperty("grTB")
    String getBank();

    @Column("fullAddress")
    @JsonProperty("vspAddress")
    String getFullAddress();

    @Column("vsp")
    @JsonProperty("vspNumber")
    String getVsp();

    /**
     * Left out of JSON; it is compared with lastUpdated, so only rows written in the latest update
     * pass are listed.
     */
    @Column("updated")
    @JsonIgnore
    long getUpdated();
}
