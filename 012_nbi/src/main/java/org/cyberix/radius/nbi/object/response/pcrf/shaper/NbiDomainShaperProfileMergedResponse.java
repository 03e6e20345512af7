package org.cyberix.radius.nbi.object.response.pcrf.shaper;

import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the VLAN shapers of the SSIDs of an AP domain.
 */
public class NbiDomainShaperProfileMergedResponse extends NbiResponse {
    private NbiDomainShaperProfileMerged profile;

    public NbiDomainShaperProfileMergedResponse() {
    }

    public NbiDomainShaperProfileMergedResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDomainShaperProfileMerged getProfile() {
        return profile;
    }

    public void setProfile(NbiDomainShaperProfileMerged profile) {
        this.profile = profile;
    }
}
