/*
 * A plain holder, not an NbiResponse, for one row of a domain list: an int id, a name, a type
 * string and a children flag; NbiDomainFlatResponse carries an array of these.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A domain in a flat list: id, name, type and whether it has children.
 */
public class NbiDomainFlat {
    private int id;
    private String name;
    private String type;
    private boolean children;

    public NbiDomainFlat() {
    }

    public NbiDomainFlat(int id, String name, String type, boolean children) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.children = children;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Follows the JavaBeans is-prefix for boolean getters, so the bean property is named children;
     * it is false after the no-argument constructor.
     */
    public boolean isChildren() {
        return children;
    }

    public void setChildren(boolean children) {
        this.children = children;
    }
}
