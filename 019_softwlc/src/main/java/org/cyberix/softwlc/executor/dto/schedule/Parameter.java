/*
 * Mutable pair of a parameter name and its list of values, each value carrying its own type.
 */
package org.cyberix.softwlc.executor.dto.schedule;

import java.util.List;

/**
 * A named job parameter with its typed values.
 */
public class Parameter {

    private String name;
    /**
     * Left null until set; nothing defaults it to an empty list.
     */
    private List<Value> values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Value> getValues() {
        return values;
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }
}
