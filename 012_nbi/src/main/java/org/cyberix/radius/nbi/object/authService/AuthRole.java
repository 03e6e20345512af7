package org.cyberix.radius.nbi.object.authService;

import org.cyberix.radius.nbi.object.RadiusNameElement;

/**
 * A role of the auth service (cyberix_auth_service): a group whose attributes lie in
 * radgroupcheck/radgroupreply/radgroupcommon; users get it through radusergroup.
 */
public class AuthRole extends RadiusNameElement {

    public AuthRole() {
        super(null, null);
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

    /** Every role carries its domains in radgroupreply. */
    @Override
    public String getMandatoryTable() {
        return getReplyTable();
    }
}
