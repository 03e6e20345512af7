package org.cyberix.mercury.object.attr.jackson;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.util.Objects;

/**
 * One allowed operator of an attribute prototype: the text of an {@code <op>} element.
 */
public final class Operator {

    @JacksonXmlText
    private String op;

    /**
     * We need default constructor for XmlMapper
     */
    public Operator() { }

    public String getOp() {
        return op;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Operator)) return false;
        return Objects.equals(op, ((Operator) o).op);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(op);
    }

    @Override
    public String toString() {
        return op;
    }
}
