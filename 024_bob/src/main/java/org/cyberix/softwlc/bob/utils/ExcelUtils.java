/*
 * Opens an Excel .xlsx workbook from a path and returns the sheet with the given name.
 */
package org.cyberix.softwlc.bob.utils;

import java.io.File;
import java.io.IOException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {

    public static XSSFSheet getSheetFromFile(String filepath, String sheetName) throws IOException, InvalidFormatException {
        File file = new File(filepath);
        // A missing file gives null instead of an exception, so callers must check for null.
        if (!file.exists()) {
            return null;
        }
        return getSheetFromFile(file, sheetName);
    }

    private static XSSFSheet getSheetFromFile(File file, String sheetName) throws InvalidFormatException, IOException {
        // get Excel Work book
        XSSFWorkbook myExcelBook = new XSSFWorkbook(file);
        // Get a specific sheet
        return myExcelBook.getSheet(sheetName);
    }

}
