package org.cyberix.softwlc.apb.json.api.beans.apData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.service.ServiceSession;

/**
 * AP data JSON bean class
 */
@SuppressWarnings("unused")
public class ApBean implements DataSerializable {
    /**
     * Field for storing AP MAC address
     */
    private String apMac;
    /**
     * Field for storing AP IP address
     */
    private String apIp;
    /**
     * Field for storing value of service running
     */
    private String service;
    /**
     * Field for storing a list of SSID bean
     */
    private List<SsidBean> ssidList = new ArrayList<>();

    /**
     * Base constructor
     */
    @SuppressWarnings("unused")
    public ApBean() {}

    /**
     * Constructor for {@link ServiceSession} object
     * @param session - {@link ServiceSession} object
     */
    public ApBean(ServiceSession session) {
        this.apMac = StringUtils.defaultString(session.getApMac());
        this.apIp = session.getRemoteAddress().getHostString();
        this.service = "roaming";
        Set<MobilityDomainBean> mobilityDomainBeans = session.getMobilityDomains();
        if (mobilityDomainBeans != null) {
            mobilityDomainBeans.forEach(mobilityDomainBean -> this.ssidList.add(new SsidBean(mobilityDomainBean)));
        }
    }

    /**
     * Get AP MAC address getter
     * @return AP MAC address
     */
    @JsonProperty("ap-mac")
    public String getApMac() {
        return this.apMac;
    }

    /**
     * Get AP IP address getter
     * @return AP IP address
     */
    @JsonProperty("ap-ip")
    public String getApIp() {
        return this.apIp;
    }

    /**
     * Get running service value getter
     * @return running service value
     */
    @JsonProperty("service")
    public String getService() {
        return this.service;
    }

    /**
     * {@link SsidBean} - bean list getter
     * @return SsidBean - bean list
     */
    @JsonProperty("ssid-list")
    public List<SsidBean> getSsidList() {
        return this.ssidList;
    }

    /**
     * A method that writes data to an object for storing in the distributed cache.
     * @param out - Hazelcast ObjectDataOutput stream
     */
    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeString(this.apMac);
        out.writeString(this.apIp);
        out.writeString(this.service);
        out.writeInt(this.ssidList.size());
        for (SsidBean ssidBean : this.ssidList) {
            out.writeObject(ssidBean);
        }
    }

    /**
     * A method that reads the object data from the distributed cache.
     * @param in - Hazelcast ObjectDataInput stream
     */
    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.apMac = in.readString();
        this.apIp = in.readString();
        this.service = in.readString();
        int ssidSize = in.readInt();
        ArrayList<SsidBean> ssidBeans = new ArrayList<>();
        if (ssidSize > 0) {
            for (int i = 0; i < ssidSize; i++) {
                ssidBeans.add(in.readObject(SsidBean.class));
            }
        }
        this.ssidList = ssidBeans;
    }
}
