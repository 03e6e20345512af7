/*
 * Holds the prototypes read from the XML root element, as the List form that AttributeDictionary's
 * constructor takes.
 */
package org.cyberix.mercury.object.attr.jackson;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * Jackson XML crutch for reading root elements:
 * <attributes> <userAttribute/> <userAttribute/> (...) </attributes>
 */
@JacksonXmlRootElement(localName = "attributes")
public final class Attributes {

    /**
     * With wrapping off, each userAttribute element directly under the root becomes one list
     * entry, and no enclosing list element is expected.
     */
    @JacksonXmlProperty(localName = "userAttribute")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<AttributePrototype> userAttribute;

    /**
     * Returns null until Jackson or setUserAttribute assigns the list, because the field has no
     * initial value.
     */
    public List<AttributePrototype> getUserAttribute() {
        return userAttribute;
    }

    public void setUserAttribute(List<AttributePrototype> attributes) {
        this.userAttribute = attributes;
    }

    @Override
    public String toString() {
        return "Attributes{" + "userAttribute=" + userAttribute + '}';
    }
}
