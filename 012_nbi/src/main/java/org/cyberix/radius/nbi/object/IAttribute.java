package org.cyberix.radius.nbi.object;

/**
 * An attribute with operator and value.
 */
public interface IAttribute {
    String getName();

    String getOp();

    String getValue();
}
