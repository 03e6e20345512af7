package org.cyberix.radius.nbi.object.xsd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TlsCrtData complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TlsCrtData", propOrder = { "country", "emailDomain", "location", "organization", "organizationUnit", "period",
        "state" })
public class TlsCrtData {

    // Each nillable string is written as an explicit nil element when null, so the receiver gets
    // every field in propOrder order even if it is unset.
    @XmlElement(nillable = true)
    protected String country;
    @XmlElement(nillable = true)
    protected String emailDomain;
    @XmlElement(nillable = true)
    protected String location;
    @XmlElement(nillable = true)
    protected String organization;
    @XmlElement(nillable = true)
    protected String organizationUnit;
    // Period is the only field here that is not nillable, so a null period is left out of the XML
    // instead of being sent as nil.
    protected Integer period;
    @XmlElement(nillable = true)
    protected String state;

    /**
     * Gets the value of the country property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCountry(String value) {
        // No validation happens on set, so empty or over-long values are passed as they are, and
        // any format rule is left to the receiver.
        this.country = value;
    }

    /**
     * Gets the value of the emailDomain property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEmailDomain() {
        return emailDomain;
    }

    /**
     * Sets the value of the emailDomain property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setEmailDomain(String value) {
        this.emailDomain = value;
    }

    /**
     * Gets the value of the location property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLocation() {
        return location;
    }

    /**
     * Sets the value of the location property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLocation(String value) {
        this.location = value;
    }

    /**
     * Gets the value of the organization property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getOrganization() {
        return organization;
    }

    /**
     * Sets the value of the organization property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setOrganization(String value) {
        this.organization = value;
    }

    /**
     * Gets the value of the organizationUnit property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getOrganizationUnit() {
        return organizationUnit;
    }

    /**
     * Sets the value of the organizationUnit property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setOrganizationUnit(String value) {
        this.organizationUnit = value;
    }

    /**
     * Gets the value of the period property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getPeriod() {
        // Null means the element was absent; no range or unit is checked here, so any integer,
        // zero or negative included, passes through unchanged.
        return period;
    }

    /**
     * Sets the value of the period property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setPeriod(Integer value) {
        this.period = value;
    }

    /**
     * Gets the value of the state property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setState(String value) {
        // Like the other strings, a null value is marshalled as a nil element, while an empty
        // string becomes an empty element, so the two stay distinct on the wire.
        this.state = value;
    }

}
