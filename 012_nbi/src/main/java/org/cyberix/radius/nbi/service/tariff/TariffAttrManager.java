/*
 * Loads the known tariff attributes once, from an XML file, in the constructor, and then resolves
 * attribute names against them. Each attribute element becomes a TariffAttrInfo with its name, its
 * ParamType and the set of its whitespace-separated groups, kept in file order.
 * createTariffAttribute ties a name, operator and value to the first matching description.
 */
package org.cyberix.radius.nbi.service.tariff;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.tariff.ParamType;
import org.cyberix.radius.nbi.object.tariff.TariffAttrInfo;
import org.cyberix.radius.nbi.object.tariff.TariffAttribute;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The tariff attributes the service knows, read from the tariff attribute file
 * (bean tariffAttributesFilename):
 * <pre>
 * &lt;tariff-attributes&gt;
 *   &lt;attribute name="Session-Timeout" type="reply" groups="hotspot enterprise bras"/&gt;
 *   &lt;attribute name="Cyberix-State-On-%d" type="portal" groups="hotspot"/&gt;
 * &lt;/tariff-attributes&gt;
 * </pre>
 */
@Component
@Lazy
public class TariffAttrManager {
    private final List<TariffAttrInfo> attributes = new ArrayList<>();

    public TariffAttrManager(@Qualifier("tariffAttributesFilename") String fileName) throws CyberixException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this parser feature a file that contains a DOCTYPE declaration fails to parse,
            // and the constructor fails with it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("attribute");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // Trimming before the split keeps leading spaces from producing an empty group:
                // "hotspot  bras" gives {hotspot, bras}. A missing or empty groups attribute gives
                // a set holding one empty string.
                Set<String> groups = new HashSet<>(List.of(element.getAttribute("groups").trim().split("\\s+")));
                attributes.add(new TariffAttrInfo(element.getAttribute("name"),
                        ParamType.valueOf(element.getAttribute("type")), groups));
            }
        } catch (Exception e) {
            // An unreadable file, bad XML or a type that ParamType does not name is rethrown as
            // SystemErrorException, so the bean is never created with a partial list.
            throw new SystemErrorException(e, "Cannot load tariff attributes from ", fileName);
        }
    }

    public List<TariffAttrInfo> getAttributes() {
        return attributes;
    }

    /** The described attribute value; IllegalArgumentException for an attribute not described. */
    public TariffAttribute createTariffAttribute(String name, String op, String value) {
        // Descriptions are tried in file order and the first match wins, so an earlier entry
        // shadows a later one that matches the same name.
        for (TariffAttrInfo info : attributes) {
            if (info.matches(name)) {
                return new TariffAttribute(info, name, op, value);
            }
        }
        throw new IllegalArgumentException("Unknown tariff attribute " + name);
    }

    public TariffAttribute createTariffAttribute(String name, RadiusOper op, String value) {
        return createTariffAttribute(name, op.getOp(), value);
    }
}
