package org.cyberix.softwlc.apb.json.api.beans.apData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;

/**
 * SSID data JSON bean class
 */
@SuppressWarnings("unused")
public class SsidBean implements DataSerializable {
    /**
     * Field for storing SSID (Wi-Fi network) name
     */
    private String ssid;
    /**
     * Field for storing mobility domain name
     */
    private String mobilityDomain;
    /**
     * Field for storing RADIUS domain name
     */
    private String radiusDomain;

    /**
     * Base constructor
     */
    @SuppressWarnings("unused")
    public SsidBean() {}

    /**
     * Constructor for {@link MobilityDomainBean} object
     * @param mDomain - {@link MobilityDomainBean} object
     */
    public SsidBean(MobilityDomainBean mDomain) {
        this.ssid = mDomain.getSsid();
        this.mobilityDomain = mDomain.getMobilityDomain();
        this.radiusDomain = mDomain.getRadiusDomain();
    }

    /**
     * Getter for SSID (Wi-Fi network) name
     * @return SSID (Wi-Fi network) name
     */
    @JsonProperty("ssid")
    public String getSsid() {
        return this.ssid;
    }

    /**
     * Getter for mobility domain name
     * @return mobility domain name
     */
    @JsonProperty("mobility-domain")
    public String getMobilityDomain() {
        return this.mobilityDomain;
    }

    /**
     * Getter for RADIUS domain name
     * @return RADIUS domain name
     */
    @JsonProperty("radius-domain")
    public String getRadiusDomain() {
        return this.radiusDomain;
    }

    /**
     * A method that writes data to an object for storing in the distributed cache.
     * @param out - Hazelcast ObjectDataOutput stream
     */
    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeString(this.ssid);
        out.writeString(this.mobilityDomain);
        out.writeString(this.radiusDomain);
    }

    /**
     * A method that reads the object data from the distributed cache.
     * @param in - Hazelcast ObjectDataInput stream
     */
    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.ssid = in.readString();
        this.mobilityDomain = in.readString();
        this.radiusDomain = in.readString();
    }
}
