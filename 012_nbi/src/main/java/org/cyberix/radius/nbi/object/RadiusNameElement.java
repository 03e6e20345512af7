package org.cyberix.radius.nbi.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A named object of the radius database (a user or a group) with its attributes. The tables and
 * name column differ between users (radcheck, radreply, username) and groups (radgroupcheck, ...).
 */
public abstract class RadiusNameElement {
    private String name;
    private String domain;
    private List<RadiusAttrObj> attrList = new ArrayList<>();

    protected RadiusNameElement(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public abstract String getCheckTable();

    public abstract String getReplyTable();

    public abstract String getCommonTable();

    public abstract String getDBField();

    /** The domain column of radusergroup for this kind of element. */
    public String getUserGroupDomainField() {
        return "userdomain";
    }

    /** Only users have a radstat row. */
    public boolean hasRadstat() {
        return false;
    }

    public String getMandatoryTable() {
        return getCheckTable();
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

    public List<RadiusAttrObj> getAttrList() {
        return attrList;
    }

    public void setAttrList(List<RadiusAttrObj> attrList) {
        this.attrList = attrList;
    }

    public void addAttr(RadiusAttrObj attr) {
        attrList.add(attr);
    }

    /** The first value of the attribute (any case), or null. */
    public RadiusAttrObj getAttr(String attrName) {
        return attrList.stream().filter(a -> attrName.equalsIgnoreCase(a.getName())).findFirst().orElse(null);
    }

    public List<RadiusAttrObj> getAttrList(String attrName) {
        List<RadiusAttrObj> result = new ArrayList<>();
        for (RadiusAttrObj attr : attrList) {
            if (attrName.equalsIgnoreCase(attr.getName())) {
                result.add(attr);
            }
        }
        return result;
    }

    public void removeAttr(String attrName) {
        attrList.removeIf(a -> attrName.equalsIgnoreCase(a.getName()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + "@" + domain + ", " + attrList + "}";
    }
}
