/*
 * Carries the current scenario id, traffic and time limits and session time, with Lombok
 * generating accessors, a builder and equality over all four fields. clone copies through the
 * builder, and the Hazelcast methods move the fields in one fixed order.
 */
package org.cyberix.softwlc.apb.bean;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(toBuilder = true)
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class StaCountersBean implements Serializable, Cloneable, DataSerializable {
    private int scenarioId;
    private long trafficLimit;
    private int timeLimit;
    private int sessionTime;

    public String toString(){
        return "[cur-scenario-id: " + scenarioId
                + ", cur-traffic-limit: " + trafficLimit
                + ", cur-session-time: " + sessionTime
                + ", cur-time-limit: " + timeLimit + "]";
    }

    @Override
    public StaCountersBean clone(){
        // The builder copy is an independent object equal to this one, because every field is a
        // primitive.
        return this.toBuilder().build();
    }


    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // The order scenarioId, trafficLimit (a long), timeLimit, sessionTime must match readData
        // exactly, or the fields after a mismatch are read wrongly.
        out.writeInt(scenarioId);
        out.writeLong(trafficLimit);
        out.writeInt(timeLimit);
        out.writeInt(sessionTime);

    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        scenarioId = in.readInt();
        trafficLimit = in.readLong();
        timeLimit = in.readInt();
        sessionTime = in.readInt();
    }
}
