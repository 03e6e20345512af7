/*
 * Plain settings holder for reading a sheet of an Excel workbook: vspExcelFile and vspSheetName
 * pick the file and sheet, type picks TITLE or NUMBER mode, and columns maps names to untyped
 * values. There is no logic here; callers set the fields and read them back.
 */
package org.cyberix.softwlc.bob.external.yaml.model;

import java.util.Map;

public class ExcelParserConfig {
    private String vspSheetName;
    private String vspExcelFile;
    private ColumnDiscoveryType type;
    /**
     * Values are typed Object, so readers must cast each entry to whatever the chosen type mode
     * expects.
     */
    private Map<String, Object> columns;


    public String getVspSheetName() {
        return vspSheetName;
    }

    public void setVspSheetName(String vspSheetName) {
        this.vspSheetName = vspSheetName;
    }

    public ColumnDiscoveryType getType() {
        return type;
    }

    public void setType(ColumnDiscoveryType type) {
        this.type = type;
    }

    public Map<String, Object> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, Object> columns) {
        this.columns = columns;
    }

    public String getVspExcelFile() {
        return vspExcelFile;
    }

    public void setVspExcelFile(String vspExcelFile) {
        this.vspExcelFile = vspExcelFile;
    }
}
