/*
 * Holds a user's name, domain, tariff code and attributes. The factory method of() fills all four
 * from a RadiusUser: it takes the tariff from the user's high-priority link and copies each
 * attribute in order.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusUser;

/**
 * A RADIUS user with its tariff and attributes.
 */
public class NbiRadiusUserItem {
    private String name;
    private String domain;
    private String tariffCode;
    private NbiAttrArray attributes;

    public NbiRadiusUserItem() {
    }

    public NbiRadiusUserItem(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public void setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
    }

    public NbiAttrArray getAttributes() {
        return attributes;
    }

    public void setAttributes(NbiAttrArray attributes) {
        this.attributes = attributes;
    }

    /** The user as the service returns it; the tariff is the group RADIUS applies first. */
    public static NbiRadiusUserItem of(RadiusUser user) {
        // Copies the name and domain first. The tariff and the attributes are filled in by the
        // steps that follow.
        NbiRadiusUserItem item = new NbiRadiusUserItem(user.getName(), user.getDomain());
        // A user without a high-priority link keeps a null tariff code.
        if (user.getHighPriorityLink() != null) {
            item.setTariffCode(user.getHighPriorityLink().getName());
        }
        // The attributes field is always set, even when the user has no attributes. In that case
        // it is an NbiAttrArray with nothing added to it.
        NbiAttrArray array = new NbiAttrArray();
        // A null attribute list would throw a NullPointerException in this loop. Each attribute's
        // name, operator and value are copied in list order.
        for (RadiusAttrObj attr : user.getAttrList()) {
            array.addAttr(new NbiAttr(attr.getName(), attr.getOp(), attr.getValue()));
        }
        item.setAttributes(array);
        return item;
    }
}
