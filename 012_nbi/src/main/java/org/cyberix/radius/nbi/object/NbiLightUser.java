/*
 * Mutable bean for one entry of a recent-users list. The constructors fill name, domain, creation
 * date and optionally the id. The setters fill contacts, authentication type and creator names.
 * Any field not set stays null.
 */
package org.cyberix.radius.nbi.object;

/**
 * A RADIUS user in the lists of last created users: name, domain, creation date and, from radstat,
 * the radstat id, contacts and the operator who created it.
 */
public class NbiLightUser {
    private String name;
    private String domain;
    /**
     * Kept as text in whatever format the caller supplies; nothing here parses or checks it.
     */
    private String createDate;
    private String id;
    private String phone;
    private String email;
    private String authType;
    /**
     * The operator, family and creator fields are independent; none is derived from another.
     */
    private String opName;
    /**
     * Set separately from name; nothing here combines the two.
     */
    private String family;
    private String creatorName;
    private String creatorFamily;

    /**
     * Leaves every field null, for filling through setters.
     */
    public NbiLightUser() {
    }

    /**
     * Leaves the id and all contact and creator fields null.
     */
    public NbiLightUser(String name, String domain, String createDate) {
        this.name = name;
        this.domain = domain;
        this.createDate = createDate;
    }

    /**
     * Chains to the three-argument constructor, then sets only the id.
     */
    public NbiLightUser(String name, String domain, String createDate, String id) {
        this(name, domain, createDate);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorFamily() {
        return creatorFamily;
    }

    public void setCreatorFamily(String creatorFamily) {
        this.creatorFamily = creatorFamily;
    }
}
