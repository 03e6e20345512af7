package org.cyberix.mercury.object.attr.jackson;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;
import java.util.Objects;

public final class AttributePrototype {

    @JacksonXmlProperty(localName = "name")
    private String name;

    @JacksonXmlProperty(localName = "descr")
    private String descr;

    @JacksonXmlProperty(localName = "type")
    private String type;

    @JacksonXmlProperty(localName = "regex")
    private String regex;

    @JacksonXmlProperty(localName = "valueHelp")
    private String valueHelp;

    @JacksonXmlProperty(localName = "write")
    private boolean write;

    @JacksonXmlElementWrapper(localName = "ops")
    @JacksonXmlProperty(localName = "op")
    private List<Operator> ops;

    @JacksonXmlProperty(localName = "mandatoryOnCreate")
    private boolean mandatoryOnCreate;

    /**
     * We need default constructor for XmlMapper
     */
    public AttributePrototype() { }

    /**
     * Attribute entity without description, regex and value help
     * @param name attribute name
     * @param type attribute value type
     * @param write writable or not
     * @param ops operation list
     */
    public AttributePrototype(String name, String type, Boolean write, List<Operator> ops) {
        this.name = name;
        this.type = type;
        // Unboxing a null Boolean here throws NullPointerException.
        this.write = write;
        this.ops = ops;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getValueHelp() {
        return valueHelp;
    }

    public void setValueHelp(String valueHelp) {
        this.valueHelp = valueHelp;
    }

    public boolean getWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public List<Operator> getOps() {
        return ops;
    }

    public boolean hasOp(String op) {
        // Answers false when ops was never set, for example when the XML has no ops
        // element.
        return ops != null && ops.stream().anyMatch(s -> s.getOp().equals(op));
    }

    public void setOps(List<Operator> ops) {
        this.ops = ops;
    }

    public boolean getMandatoryOnCreate() {
        return mandatoryOnCreate;
    }

    public void setMandatoryOnCreate(boolean mandatoryOnCreate) {
        this.mandatoryOnCreate = mandatoryOnCreate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class check; since the class is final this is equivalent.
        if (!(o instanceof AttributePrototype)) return false;
        AttributePrototype that = (AttributePrototype) o;
        // Name, type and ops are compared null-safely, so a prototype missing any of them
        // is compared like the other fields.
        return write == that.write && mandatoryOnCreate == that.mandatoryOnCreate && Objects.equals(name, that.name) && Objects.equals(descr, that.descr) &&
                Objects.equals(type, that.type) && Objects.equals(regex, that.regex) && Objects.equals(valueHelp, that.valueHelp) && Objects.equals(ops, that.ops);
    }

    @Override
    public int hashCode() {
        // Hashes every field compared in equals, and tolerates nulls like equals.
        return Objects.hash(name, descr, type, regex, valueHelp, write, ops, mandatoryOnCreate);
    }

    @Override
    public String toString() {
        return "AttributePrototype{" +
                "name='" + name + '\'' +
                ", descr='" + descr + '\'' +
                ", type='" + type + '\'' +
                ", regex='" + regex + '\'' +
                ", valueHelp='" + valueHelp + '\'' +
                ", write=" + write +
                ", ops=" + ops +
                ", mandatoryOnCreate=" + mandatoryOnCreate +
                '}';
    }
}
