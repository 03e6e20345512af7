/*
 * One profile value, linking a class by classId to a key name and a string value. It has no result
 * code of its own, so responses wrap it.
 */
package org.cyberix.radius.nbi.object.response.entityProfile;

/**
 * A value of a class of an entity profile (table PROFILE_VALUES) for a key, e.g. a domain.
 */
public class EntityProfileValue {
    private int id;
    /**
     * Refers to EntityProfileClassResponse.id.
     */
    private int classId;
    private String keyName;
    private String value;

    public EntityProfileValue() {
    }

    /**
     * Takes id, classId, keyName and value in field order.
     */
    public EntityProfileValue(int id, int classId, String keyName, String value) {
        this.id = id;
        this.classId = classId;
        this.keyName = keyName;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
