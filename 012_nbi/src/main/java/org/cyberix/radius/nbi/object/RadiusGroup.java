package org.cyberix.radius.nbi.object;

/**
 * A RADIUS group (radius DB), i.e. a tariff: attributes in radgroupcheck/radgroupreply under
 * groupname and the (reversed) domain; users are linked to it in radusergroup.
 */
public class RadiusGroup extends RadiusNameElement {
    private int userCount;

    public RadiusGroup(String name, String domain) {
        super(name, domain);
    }

    @Override
    public String getCheckTable() {
        return "radgroupcheck";
    }

    @Override
    public String getReplyTable() {
        return "radgroupreply";
    }

    @Override
    public String getCommonTable() {
        return "radgroupcommon";
    }

    @Override
    public String getDBField() {
        return "groupname";
    }

    @Override
    public String getUserGroupDomainField() {
        return "groupdomain";
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }
}
