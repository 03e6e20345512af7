/*
 * Parses a two-entry XML dictionary with XmlMapper and wraps it in AttributeDictionary. It then
 * checks how prototypes are looked up and how AttributeFactory types attributes from their
 * dictionary type.
 */
package org.cyberix.mercury.object.attr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import org.cyberix.mercury.enums.UserAttributeType;
import org.cyberix.mercury.object.attr.jackson.AttributeDictionary;
import org.cyberix.mercury.object.attr.jackson.Attributes;
import org.junit.jupiter.api.Test;

class AttributeFactoryTest {

    /**
     * Cleartext-Password allows := and ==, and it is writable and mandatory on create.
     * Session-Timeout has no write or mandatoryOnCreate element.
     */
    private static final String XML = "<attributes>"
            + "<userAttribute><name>Cleartext-Password</name><type>check</type><write>true</write>"
            + "<ops><op>:=</op><op>==</op></ops><mandatoryOnCreate>true</mandatoryOnCreate></userAttribute>"
            + "<userAttribute><name>Session-Timeout</name><type>reply</type><ops><op>=</op></ops></userAttribute>"
            + "</attributes>";

    @Test
    void dictionaryFromXmlTypesAttributes() throws Exception {
        var attributes = new XmlMapper().readValue(XML, Attributes.class);
        var dictionary = new AttributeDictionary(attributes.getUserAttribute());

        var password = dictionary.getAttribute("Cleartext-Password");
        assertTrue(password.getWrite());
        assertTrue(password.getMandatoryOnCreate());
        assertTrue(password.hasOp("=="));
        // hasOp matches only the listed operators; = is listed for Session-Timeout but not for the
        // password.
        assertFalse(password.hasOp("="));
        assertNull(dictionary.getAttribute("Unknown"));

        var factory = new AttributeFactory(dictionary);
        assertEquals(UserAttributeType.CHECK, factory.createAttribute("Cleartext-Password", ":=", "1").getType());
        assertEquals(UserAttributeType.REPLY, factory.createAttribute("Session-Timeout", "=", "60").getType());
        // A name missing from the dictionary gives null on lookup, yet the factory still builds an
        // attribute of type COMMON from it.
        assertEquals(UserAttributeType.COMMON, factory.createAttribute("Unknown", "=", "x").getType());
    }
}
