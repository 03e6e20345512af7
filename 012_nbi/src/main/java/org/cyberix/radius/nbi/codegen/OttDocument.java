package org.cyberix.radius.nbi.codegen;

/**
 * Skeleton of the JAXB document of the OTT configuration that ObjectFactory registers: only its
 * element types for now; the OTT commanders (issue nbi-ems) give them their content.
 */
public class OttDocument {

    public static class Capacity {
    }

    public static class Param {
    }
}
