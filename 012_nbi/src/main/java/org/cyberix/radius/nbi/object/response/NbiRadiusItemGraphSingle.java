/*
 * Holds one label together with a numeric graph value.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A labelled value of a graph.
 */
public class NbiRadiusItemGraphSingle {
    private String name;
    /**
     * A primitive double, so a value that is never set reads as 0.0 rather than null.
     */
    private double value;

    public NbiRadiusItemGraphSingle() {
    }

    public NbiRadiusItemGraphSingle(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
