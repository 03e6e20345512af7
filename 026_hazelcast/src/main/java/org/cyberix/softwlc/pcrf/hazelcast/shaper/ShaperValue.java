/*
 * Represents the combined shaper for one access-point domain: the inherited limits, the domain
 * they came from, and its SSID shapers keyed by name. merge folds another value in without
 * overwriting anything already set, which is how the loader layers parent domains beneath nearer
 * ones. toJson renders the result with the SSIDs nested by name.
 */
package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class ShaperValue extends ShaperObject implements Serializable {
    private String apDomain = null;
    /**
     * TreeMap keeps SSIDs sorted by name, so toJson puts them into the JSON in that order; a null
     * name makes putIfAbsent throw NullPointerException.
     */
    private final TreeMap<String, ShaperSsid> ssids = new TreeMap<>();
    
    public ShaperValue() {
    }
    
    public ShaperValue(String apDomain) {
        this.apDomain = apDomain;
    }
    
    public void setApDomainIfAbsent(String apDomain) {
        if (this.apDomain == null) this.apDomain = apDomain;
    }
    
    public String getApDomain() {
        return apDomain;
    }
    
    public ShaperSsid addSsidIfAbsent(ShaperSsid ssid) {
        // Returns the SSID already stored under that name, or null if this one was added; the
        // first SSID given for a name wins.
        return ssids.putIfAbsent(ssid.getName(), ssid);
    }
    
    public TreeMap<String, ShaperSsid> getSsids() {
        // Returns the live map, so the caller's changes affect this value.
        return ssids;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShaperValue)) return false;
        if (!super.equals(o)) return false;
        
        ShaperValue that = (ShaperValue) o;
        return Objects.equals(apDomain, that.apDomain) && ssids.equals(that.ssids);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), apDomain, ssids);
    }
    
    public ShaperValue merge(ShaperValue other) {
        // Example: this has averageUp 200 and peakUp -1, and other has 300 and 800; the result has
        // averageUp 200 and peakUp 800.
        setApDomainIfAbsent(other.getApDomain());
        setAverageUpIfAbsent(other.getAverageUp());
        setAverageDownIfAbsent(other.getAverageDown());
        setPeakUpIfAbsent(other.getPeakUp());
        setPeakDownIfAbsent(other.getPeakDown());
        for (ShaperSsid ssid : other.getSsids().values()) {
            addSsidIfAbsent(ssid);
        }
        return this;
    }
    
    @Override
    public String toString() {
        return new StringJoiner(", ", ShaperValue.class.getSimpleName() + "[", "]")
                .add("apDomain='" + apDomain + "'")
                .add("ssids=" + ssids)
                .add("averageUp=" + averageUp)
                .add("averageDown=" + averageDown)
                .add("peakUp=" + peakUp)
                .add("peakDown=" + peakDown)
                .toString();
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        Optional.ofNullable(apDomain)
                .ifPresent(d -> json.put(JsonMsgLabel.ap_domain.name(), d));
        JsonObject ssidJson = new JsonObject();
        for (Map.Entry<String, ShaperSsid> e : ssids.entrySet()) {
            ssidJson.put(e.getKey(), e.getValue().toJson());
        }
        // Written even when there are no SSIDs, as an empty object.
        json.put(JsonMsgLabel.ssid_shaper_list.name(), ssidJson);
        return json;
    }
}
