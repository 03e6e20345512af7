/*
 * Immutable, serializable copy of one param_value row: its id, the param_id of the parameter it
 * belongs to, the type and the stored value. The value field is plain paramValue here, since no
 * static field clashes with it as PARAM_VALUE does in the table class. Values are read only
 * through getters.
 */
package org.cyberix.softwlc.generated.tables.pojos;

import java.io.Serializable;

/**
 * Значения параметра.
 */
public class ParamValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final Integer paramId;
    private final String  type;
    private final String  paramValue;

    /**
     * Copies all four fields from value, which must not be null; Integer and String are immutable,
     * so the copy is independent.
     */
    public ParamValue(ParamValue value) {
        this.id = value.id;
        this.paramId = value.paramId;
        this.type = value.type;
        this.paramValue = value.paramValue;
    }

    public ParamValue(
        Integer id,
        Integer paramId,
        String  type,
        String  paramValue
    ) {
        this.id = id;
        this.paramId = paramId;
        this.type = type;
        this.paramValue = paramValue;
    }

    /**
     * Getter for <code>param_value.id</code>.
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * Getter for <code>param_value.param_id</code>.
     */
    public Integer getParamId() {
        return this.paramId;
    }

    /**
     * Getter for <code>param_value.type</code>.
     */
    public String getType() {
        return this.type;
    }

    /**
     * Getter for <code>param_value.param_value</code>.
     */
    public String getParamValue() {
        return this.paramValue;
    }

    @Override
    public String toString() {
        // Fields print in column order, so id 4 for parameter 2 of type int with value 10 prints
        // ParamValue (4, 2, int, 10).
        StringBuilder sb = new StringBuilder("ParamValue (");

        sb.append(id);
        sb.append(", ").append(paramId);
        sb.append(", ").append(type);
        sb.append(", ").append(paramValue);

        sb.append(")");
        return sb.toString();
    }
}
