/*
 * View of one device row looked up by MAC, carrying availability and uptime. It exposes no mac or
 * name, so its JSON holds only available and uptime; updated is hidden and only feeds the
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
@JsonSerialize(as = StatusDevice.class)
public interface StatusDevice extends Device{
    @Column("available")
    @JsonProperty("available")
    Integer getAvailable();

    @Column("uptime")
    @JsonProperty("uptime")
    Integer getUptime();

    @Column("updated")
    @JsonIgnore
    long getUpdated();
}
