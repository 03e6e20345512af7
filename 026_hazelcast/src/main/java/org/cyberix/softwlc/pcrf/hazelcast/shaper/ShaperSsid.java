/*
 * Describes the limits for one SSID, identified by its name, its own domain and the access-point
 * domain whose shaper row it came from. The loader fills in the limits through the inherited
 * IfAbsent setters after construction. ShaperValue stores instances keyed by name.
 */
package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import io.vertx.core.json.JsonObject;

import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class ShaperSsid extends ShaperObject {
    private final String name;
    private final String domain;
    private final String apDomain;
    
    public ShaperSsid(String name, String domain, String apDomain) {
        this.name = name;
        this.domain = domain;
        this.apDomain = apDomain;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDomain() {
        return domain;
    }
    
    public String getApDomain() {
        return apDomain;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an SSID shaper never equals an object of
        // another class, even one with the same limits.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ShaperSsid that = (ShaperSsid) o;
        if (!Objects.equals(name, that.name)) return false;
        if (!Objects.equals(domain, that.domain)) return false;
        return Objects.equals(apDomain, that.apDomain);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, domain);
    }
    
    @Override
    public String toString() {
        StringJoiner ssidJoiner = new StringJoiner(", ", ShaperSsid.class.getSimpleName() + "[", "]")
                .add("name='" + name + "'")
                .add("domain='" + domain + "'");
        // apDomain is shown only when set and non-empty; name and domain are always shown, as
        // 'null' when absent.
        if (apDomain != null && !apDomain.isEmpty()) {
            ssidJoiner.add("apDomain=" + apDomain);
        }
        return ssidJoiner.add("averageUp=" + averageUp)
                .add("averageDown=" + averageDown)
                .add("peakUp=" + peakUp)
                .add("peakDown=" + peakDown)
                .toString();
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // The name is not written here; ShaperValue.toJson uses it as the key under which this
        // object is placed.
        Optional.ofNullable(domain).ifPresent(domain -> json.put(JsonMsgLabel.ssid_domain.name(), domain));
        Optional.ofNullable(apDomain).ifPresent(apDomain -> json.put(JsonMsgLabel.ap_domain.name(), apDomain));
        return json;
    }
}
