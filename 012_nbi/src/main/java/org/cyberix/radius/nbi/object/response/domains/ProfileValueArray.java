package org.cyberix.radius.nbi.object.response.domains;

import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;

/**
 * Values of entity profile classes (classId, value) to set for one key.
 */
public class ProfileValueArray {
    private EntityProfileValue[] profileValue;

    public ProfileValueArray() {
    }

    public EntityProfileValue[] getProfileValue() {
        return profileValue;
    }

    public void setProfileValue(EntityProfileValue[] profileValue) {
        this.profileValue = profileValue;
    }
}
