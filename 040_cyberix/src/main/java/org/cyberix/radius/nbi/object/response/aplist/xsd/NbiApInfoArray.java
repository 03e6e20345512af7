package org.cyberix.radius.nbi.object.response.aplist.xsd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for NbiApInfoArray complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NbiApInfoArray", propOrder = { "infos" })
public class NbiApInfoArray {

    // With nillable set, a null element inside the list is written as an element marked xsi:nil,
    // so null entries survive marshalling.
    @XmlElement(nillable = true)
    protected List<NbiApInfo> infos;

    /**
     * Gets the value of the infos property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the infos property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getInfos().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NbiApInfo }
     * 
     * 
     */
    public List<NbiApInfo> getInfos() {
        // The list is created lazily, so a missing or empty infos element reads back as an empty
        // list, never null.
        if (infos == null) {
            infos = new ArrayList<NbiApInfo>();
        }
        // The live list is returned, and callers fill it in place because there is no setter.
        return this.infos;
    }

}
