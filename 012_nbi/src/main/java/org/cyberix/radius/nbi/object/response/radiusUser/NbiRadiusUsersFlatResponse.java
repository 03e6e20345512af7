/*
 * Collects RADIUS users for a listing page with the inherited result code and a total count. The
 * constructor starts with an empty ArrayList so addToResponse can append at once; setUsers swaps
 * in another list.
 */
package org.cyberix.radius.nbi.object.response.radiusUser;

import java.util.ArrayList;
import java.util.List;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of RADIUS users (from radstat) and the total found.
 */
public class NbiRadiusUsersFlatResponse extends NbiResponse {
    private List<NbiRadiusUserFlat> users;
    private long totalCount;

    public NbiRadiusUsersFlatResponse() {
        users = new ArrayList<>();
    }

    public List<NbiRadiusUserFlat> getUsers() {
        return users;
    }

    public void setUsers(List<NbiRadiusUserFlat> users) {
        this.users = users;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Appends to whatever list is current; after setUsers(null) it throws NullPointerException.
     */
    public void addToResponse(NbiRadiusUserFlat user) {
        users.add(user);
    }
}
