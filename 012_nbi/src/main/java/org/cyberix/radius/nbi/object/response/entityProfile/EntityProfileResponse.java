/*
 * Result for one entity profile: the inherited code and detail plus id, name and descr, which stay
 * 0 and null until their setters run.
 */
package org.cyberix.radius.nbi.object.response.entityProfile;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with an entity profile (table PROFILES).
 */
public class EntityProfileResponse extends NbiResponse {
    /**
     * The same id appears as profileId in EntityProfileClassResponse.
     */
    private int id;
    private String name;
    private String descr;

    public EntityProfileResponse() {
    }

    public EntityProfileResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public EntityProfileResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
