package org.cyberix.radius.nbi.object.response.aplist.xsd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * <p>
 * Java class for NbiApListExtendedResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NbiApListExtendedResponse", propOrder = { "infos", "totalCount" })
public class NbiApListExtendedResponse extends NbiResponse {

    // Being nillable, a null value is written as an explicit nil element rather than left out, so
    // readers see the element present but empty.
    @XmlElement(nillable = true)
    protected NbiApInfoArray infos;
    // Without nillable, a null count is left out of the XML entirely, unlike infos, which is sent
    // as nil.
    protected Integer totalCount;

    /**
     * Gets the value of the infos property.
     * 
     * @return possible object is {@link NbiApInfoArray }
     * 
     */
    public NbiApInfoArray getInfos() {
        // This may be null when the element was absent or nil, so callers must check before
        // calling getInfos on it.
        return infos;
    }

    /**
     * Sets the value of the infos property.
     * 
     * @param value
     *            allowed object is {@link NbiApInfoArray }
     * 
     */
    public void setInfos(NbiApInfoArray value) {
        // The array is stored by reference, and later changes to its list show up in this
        // response.
        this.infos = value;
    }

    /**
     * Gets the value of the totalCount property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     * Sets the value of the totalCount property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setTotalCount(Integer value) {
        this.totalCount = value;
    }

}
