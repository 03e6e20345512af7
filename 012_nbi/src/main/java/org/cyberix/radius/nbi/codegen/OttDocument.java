package org.cyberix.radius.nbi.codegen;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The OTT configuration (file ott.xml of the configuration directory): how many OTT links an ESR
 * of each subtype serves, and named settings handed on to the clients.
 * <pre>
 * &lt;ott&gt;
 *   &lt;capacity subtype="ESR-1000" links="1000"/&gt;
 *   &lt;param name="ipsecProfile"&gt;ott&lt;/param&gt;
 * &lt;/ott&gt;
 * </pre>
 */
@XmlRootElement(name = "ott")
@XmlAccessorType(XmlAccessType.FIELD)
public class OttDocument {

    protected List<Capacity> capacity;
    protected List<Param> param;

    public List<Capacity> getCapacity() {
        if (capacity == null) {
            capacity = new ArrayList<>();
        }
        return capacity;
    }

    public List<Param> getParam() {
        if (param == null) {
            param = new ArrayList<>();
        }
        return param;
    }

    /** The most OTT links an ESR of the subtype serves. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Capacity {
        @XmlAttribute(name = "subtype", required = true)
        protected String subtype;
        @XmlAttribute(name = "links", required = true)
        protected int links;

        public String getSubtype() {
            return subtype;
        }

        public void setSubtype(String subtype) {
            this.subtype = subtype;
        }

        public int getLinks() {
            return links;
        }

        public void setLinks(int links) {
            this.links = links;
        }
    }

    /** A named setting. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Param {
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlValue
        protected String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
