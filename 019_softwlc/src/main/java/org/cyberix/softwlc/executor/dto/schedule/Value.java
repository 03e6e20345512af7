package org.cyberix.softwlc.executor.dto.schedule;

/**
 * One value of a job parameter; the type tells how it is read, e.g. String, Boolean, EMAIL,
 * START_DATE.
 */
public class Value {

    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
