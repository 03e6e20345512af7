/*
 * Converts between gRPC Attribute messages and the local attribute classes. getAttrList copies the
 * name, operator and value of any RadiusAttribute subtype into messages. getAttributeList rebuilds
 * UserAttribute objects, each typed through the dictionary lookup in createAttribute.
 */
package org.cyberix.mercury.object.attr;

import grpc.Attribute;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cyberix.mercury.enums.UserAttributeType;
import org.cyberix.mercury.object.attr.jackson.AttributeDictionary;

public class AttributeFactory {

    private final AttributeDictionary dictionary;

    public AttributeFactory(AttributeDictionary userAttrs) {
        this.dictionary = userAttrs;
    }

    public <T extends RadiusAttribute> List<Attribute> getAttrList(List<T> attrs) {
        return attrs.stream()
                .map(e -> Attribute.newBuilder()
                        .setName(e.getName())
                        .setOper(e.getOper())
                        .setValue(e.getValue())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * The type falls back to COMMON when the dictionary has no entry for the name, or when byType
     * returns null for the prototype's type string; for example, an unknown name "X" gives
     * UserAttribute("X", op, value, COMMON).
     */
    public UserAttribute createAttribute(String name, String op, String value) {
        final UserAttributeType type = Optional.ofNullable(dictionary.getAttribute(name))
                .map(prototype -> UserAttributeType.byType(prototype.getType()))
                .orElse(UserAttributeType.COMMON);

        return new UserAttribute(name, op, value, type);
    }

    public List<UserAttribute> getAttributeList(List<Attribute> attrList) {
        return attrList.stream()
                .map(attr -> this.createAttribute(attr.getName(), attr.getOper(), attr.getValue()))
                .collect(Collectors.toList());
    }
}
