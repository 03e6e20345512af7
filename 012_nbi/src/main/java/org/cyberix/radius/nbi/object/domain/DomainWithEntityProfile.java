package org.cyberix.radius.nbi.object.domain;

/**
 * A domain holding entity profiles: its id, full path and the comma-separated profile ids.
 */
public class DomainWithEntityProfile {
    private int domainId;
    private String fullPath;
    private String profileId;

    public DomainWithEntityProfile(int domainId, String fullPath, String profileId) {
        this.domainId = domainId;
        this.fullPath = fullPath;
        this.profileId = profileId;
    }

    public int getDomainId() {
        return domainId;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getProfileId() {
        return profileId;
    }
}
