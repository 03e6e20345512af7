/*
 * Response for a single profile class. It inherits the result code and adds the class id, the
 * owning profile id, name, value pattern, relation type and description, all set through setters.
 * The same type serves as the element of EntityProfileClassListResponse.
 */
package org.cyberix.radius.nbi.object.response.entityProfile;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a class of an entity profile (table PROFILE_CLASSES): the values of the
 * class must match valueRegex and belong to keys of its relation type.
 */
public class EntityProfileClassResponse extends NbiResponse {
    /**
     * The class id that EntityProfileValue.classId refers to.
     */
    private int id;
    /**
     * Id of the EntityProfileResponse this class belongs to.
     */
    private int profileId;
    private String name;
    /**
     * Held as a pattern string; nothing here compiles it or applies it to values.
     */
    private String valueRegex;
    /**
     * Kept as a free string; this class does not check it against any keys.
     */
    private String relationType;
    private String descr;

    public EntityProfileClassResponse() {
    }

    public EntityProfileClassResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public EntityProfileClassResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueRegex() {
        return valueRegex;
    }

    public void setValueRegex(String valueRegex) {
        this.valueRegex = valueRegex;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
