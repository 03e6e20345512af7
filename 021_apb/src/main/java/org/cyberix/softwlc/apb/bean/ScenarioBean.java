/*
 * Holds the settings of one scenario, with Lombok generating getters, setters, a builder and
 * equals and hashCode over all instance fields. clone makes a copy through the builder, and
 * writeData and readData move the fields over a Hazelcast stream in one fixed order. The
 * no-argument constructor lets Hazelcast create an empty instance before readData fills it.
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
@Setter @Getter
public class ScenarioBean implements Serializable, Cloneable, DataSerializable {
    /**
     * Being static, this constant is left out of Lombok's equality and of both serialization
     * forms.
     */
    public static final int DEFAULT_SCENARIO_ID = 1;

    private int id;
    private String externalUrl;
    private boolean startSession;
    private String permittedIp;
    private int awayTimeout;
    private int sessionTimeout;
    private int timeLimit;
    private long trafficLimit;
    private int bandwidthMaxDown;
    private int bandwidthMaxUp;
    private String policyUp;
    private String policyDown;

    @Override
    public String toString(){
        return "[id: " + id
                + ", external-url: " + externalUrl
                + ", start-session: " + startSession
                + ", permitted-ip: " + permittedIp
                + ", away-timeout: " + awayTimeout
                + ", session-timeout: " + sessionTimeout
                + ", time-limit: " + timeLimit
                + ", traffic-limit: " + trafficLimit
                + ", bandwidth-max-down: " + bandwidthMaxDown
                + ", bandwidth-max-up: " + bandwidthMaxUp
                + ", policy-up: " + policyUp
                + ", policy-down: " + policyDown + "]";
    }

    @Override
    public ScenarioBean clone() {
        // toBuilder copies every field into a new builder, so the result is a separate object
        // equal to this one; all fields are primitives or immutable Strings, so later setter calls
        // on the copy leave the original unchanged.
        return this.toBuilder().build();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeInt(id);
        out.writeString(externalUrl);
        out.writeBoolean(startSession);
        out.writeString(permittedIp);
        out.writeInt(awayTimeout);
        out.writeInt(sessionTimeout);
        // In the stream, trafficLimit, a long, comes before timeLimit, which differs from the
        // declaration order; readData follows this same sequence and must stay in step, because
        // reading an int where a long was written shifts every later field.
        out.writeLong(trafficLimit);
        out.writeInt(timeLimit);
        out.writeInt(bandwidthMaxDown);
        out.writeInt(bandwidthMaxUp);
        out.writeString(policyUp);
        out.writeString(policyDown);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        id = in.readInt();
        externalUrl = in.readString();
        startSession = in.readBoolean();
        permittedIp = in.readString();
        awayTimeout = in.readInt();
        sessionTimeout = in.readInt();
        trafficLimit = in.readLong();
        timeLimit = in.readInt();
        bandwidthMaxDown = in.readInt();
        bandwidthMaxUp = in.readInt();
        policyUp = in.readString();
        policyDown = in.readString();
    }
}
