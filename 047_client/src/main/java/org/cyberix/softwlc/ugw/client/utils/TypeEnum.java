package org.cyberix.softwlc.ugw.client.utils;

/**
 * Work type in RTK-UGW
 */
public enum TypeEnum {
    /**
     * Values are serialized by constant name, so renaming or reordering one changes the wire value
     * or its ordinal.
     */
    M, C, T;
}
