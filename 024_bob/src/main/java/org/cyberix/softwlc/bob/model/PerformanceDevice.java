/*
 * View of one device row looked up by MAC, carrying its Wi-Fi user count as wifi-users. The mac
 * and wifiUsers fields reach JSON, while updated is hidden and only feeds the repository's
 * freshness filter.
 */
package org.cyberix.softwlc.bob.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.davidmoten.rx.jdbc.annotations.Column;
import org.davidmoten.rx.jdbc.annotations.Query;

@Query("select * from device where mac = ?")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize(as = PerformanceDevice.class)
public interface PerformanceDevice extends Device{
    @Column("mac")
    @JsonProperty("mac")
    String getMac();

    @Column("wifiUsers")
    @JsonProperty("wifi-users")
    Integer getWifiUsers();

    @Column("updated")
    @JsonIgnore
    long getUpdated();
}
