/*
 * Tree node record with an int id and string type and domain, built either empty and filled by
 * setters or all at once.
 */
package org.cyberix.radius.nbi.object.response.apList;

/**
 * A node of the EMS tree: id, type and domain.
 */
public class NbiNodeObject {
    /**
     * An int, so it reads 0 until set.
     */
    private int id;
    private String type;
    private String domain;

    public NbiNodeObject() {
    }

    /**
     * Arguments go in field order: id, type, domain.
     */
    public NbiNodeObject(int id, String type, String domain) {
        this.id = id;
        this.type = type;
        this.domain = domain;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
