/*
 * Two values, TITLE and NUMBER, stored in ExcelParserConfig's type field.
 */
package org.cyberix.softwlc.bob.external.yaml.model;

public enum ColumnDiscoveryType {
    TITLE, NUMBER
}
