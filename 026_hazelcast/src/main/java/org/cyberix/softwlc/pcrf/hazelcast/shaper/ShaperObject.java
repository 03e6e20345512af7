/*
 * Holds the four bandwidth limits (average and peak, in each direction) shared by access-point and
 * SSID shapers, with -1 marking a limit not yet set. The IfAbsent setters write only over -1, so
 * values merged from several sources keep the first one given. toJson emits only the positive
 * limits.
 */
package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public abstract class ShaperObject implements Serializable {
    /**
     * -1 means unset; any other value, including 0, blocks later IfAbsent setters.
     */
    protected long averageUp = -1;
    protected long averageDown = -1;
    protected long peakUp = -1;
    protected long peakDown = -1;
    
    public ShaperObject() {
    }
    
    public long getAverageUp() {
        return averageUp;
    }
    
    public void setAverageUpIfAbsent(long averageUp) {
        if (this.averageUp == -1) this.averageUp = averageUp;
    }
    
    public long getAverageDown() {
        return averageDown;
    }
    
    public void setAverageDownIfAbsent(long averageDown) {
        if (this.averageDown == -1) this.averageDown = averageDown;
    }
    
    public long getPeakUp() {
        return peakUp;
    }
    
    public void setPeakUpIfAbsent(long peakUp) {
        if (this.peakUp == -1) this.peakUp = peakUp;
    }
    
    public long getPeakDown() {
        return peakDown;
    }
    
    public void setPeakDownIfAbsent(long peakDown) {
        if (this.peakDown == -1) this.peakDown = peakDown;
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShaperObject that)) return false;
        // Compares only the four limits; subclasses add their own fields on top of this check.
        return averageUp == that.averageUp && averageDown == that.averageDown && peakUp == that.peakUp && peakDown == that.peakDown;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(averageUp, averageDown, peakUp, peakDown);
    }
    
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // Values of 0 or -1 are left out, so a limit of 0 never appears in the JSON.
        Optional.of(averageUp).filter(i -> i > 0).ifPresent(i -> json.put(JsonMsgLabel.average_up.name(), i));
        Optional.of(averageDown).filter(i -> i > 0).ifPresent(i -> json.put(JsonMsgLabel.average_down.name(), i));
        Optional.of(peakUp).filter(i -> i > 0).ifPresent(i -> json.put(JsonMsgLabel.peak_up.name(), i));
        Optional.of(peakDown).filter(i -> i > 0).ifPresent(i -> json.put(JsonMsgLabel.peak_down.name(), i));
        return json;
    }
}
