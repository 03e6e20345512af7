/*
 * Holds one domain node: its own id and its parent's id, a short name, a description, an optional
 * full name, and a parameter map. The map starts empty and can be replaced whole or read one key
 * at a time.
 */
package org.cyberix.radius.nbi.object;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the domain tree (table DOMAINS of cyberix_ems) with its parameters (DOMAIN_PARAMS).
 */
public class Domain {
    private int id;
    private int parentId;
    private String name;
    private String descr;
    private String fullName;
    /**
     * Starts empty, but setParams may replace it with null, which getParam and toString tolerate.
     */
    private Map<String, String> params = new HashMap<>();

    public Domain(int id, int parentId, String name, String descr) {
        // With no full name, toString falls back to the short name.
        this(id, parentId, name, descr, null);
    }

    public Domain(int id, int parentId, String name, String descr, String fullName) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.descr = descr;
        this.fullName = fullName;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Map<String, String> getParams() {
        // Returns the live map, so changes made by a caller alter this domain.
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /** The value of the domain's own parameter, or null. */
    public String getParam(String name) {
        // A missing key and a null map both give null.
        return params == null ? null : params.get(name);
    }

    @Override
    public String toString() {
        return "Domain{" + id + ", parent " + parentId + ", " + (fullName != null ? fullName : name) + ", " + params + "}";
    }
}
