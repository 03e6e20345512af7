/*
 * Loads rows of an Excel sheet into a lookup table of bank domain records keyed by a normalised
 * VSP value, and answers lookups by that key. Columns are found either by header text in the first
 * row or by fixed column indexes, as the configured parser type says. Both paths skip the first
 * row and build a record from six configured fields, turning slashes into dashes in the vsp and
 * office cells. Each record is keyed by its vsp with leading zeros dropped. The table is static,
 * so every instance shares it.
 */
package org.cyberix.softwlc.bob.external;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.cyberix.softwlc.bob.external.yaml.model.ExcelParserConfig;

/**
 * Class to map translations of VSP and other values for mrf/sr number to Domain object
 */
public class SberbankDomainMapper {

    private static final int FIRST_ROW_INDEX = 0;

    private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d");

    private static final Logger logger = LogManager.getLogger(SberbankDomainMapper.class);

    /**
     * Shared by all instances and threads; ConcurrentHashMap lets lookups run while a sheet is
     * loading. Keys come from getVspCommonValue.
     */
    private static final Map<String, SberbankDomainDTO> DTO_MAP = new ConcurrentHashMap<>();

    private ExcelParserConfig excelParserConfig;

    public SberbankDomainMapper(ExcelParserConfig excelParserConfig) {
        this.excelParserConfig = excelParserConfig;
    }

    public SberbankDomainDTO getSberbankDomainFromVsp(String vsp){
        // computeIfAbsent with a function returning null stores nothing, so an unknown key just
        // gives null. Callers must pass the normalised form used as keys. A null vsp throws
        // NullPointerException, since ConcurrentHashMap forbids null keys.
        return DTO_MAP.computeIfAbsent(vsp, v -> null);
    }

    /**
     * synchronized does not hold back readers or fillMapFromSheet, which take no lock.
     */
    public synchronized void clearMap(){
        DTO_MAP.clear();
        logger.info("Domain map was cleared");
    }

    public void fillMapFromSheet(XSSFSheet sheet){
        if (sheet == null){
            return;
        }
        logger.info("Begin read domain map from excel document");
        Iterator<Row> rowIterator = sheet.iterator();
        if (!rowIterator.hasNext()){
            return;
        }

        // Any other parser type leaves the map unchanged, though the completion message is still
        // logged.
        switch (excelParserConfig.getType()){
            case TITLE:
                 fillMapByNames(rowIterator, sheet);
                 break;
            case NUMBER:
                 fillMapByIndexes(rowIterator);
                 break;
            default:
                 break;
        }
        logger.info("Domain map filled from excel document");
    }

    private void fillMapByNames(Iterator<Row> rowIterator, final XSSFSheet sheet) {
        final Map<String, Integer> titledColumnsMap = getTitledColumnsMap(sheet.getRow(FIRST_ROW_INDEX));
        while (rowIterator.hasNext()){
            Row nextRow = rowIterator.next();
            // Row 0 holds the headers and is skipped by its row number, since the iterator starts
            // at the first physical row.
            if (nextRow.getRowNum() > FIRST_ROW_INDEX) {
                SberbankDomainDTO sberbankDomainDTO = fillDTOByCellNames(nextRow, titledColumnsMap);
                if (sberbankDomainDTO != null && !Strings.isNullOrEmpty(sberbankDomainDTO.getVsp())) {
                    // A vsp whose parts are not numbers throws NumberFormatException here, which
                    // stops the whole fill. A vsp without a dash is stored under the empty key.
                    final String vspCommonValue = getVspCommonValue(sberbankDomainDTO.getVsp());
                    // putIfAbsent keeps the first row for a key: if rows "012-0345" and "12/345"
                    // both appear, both become "12-345" and the later one is dropped.
                    DTO_MAP.putIfAbsent(vspCommonValue, sberbankDomainDTO);
                }
            }
        }
    }

    private SberbankDomainDTO fillDTOByCellNames(final Row row, final Map<String, Integer> titledColumnsMap){
        final SberbankDomainDTO sberbankDomainDTO = new SberbankDomainDTO();
        // The string is a key into the configured columns; here its value is the header text to
        // look for.
        setCellValueToDTO(row, titledColumnsMap, "vsp", sberbankDomainDTO::setVsp, SberbankDomainMapper::vspSlashReplace);
        setCellValueToDTO(row, titledColumnsMap, "bank", sberbankDomainDTO::setBank, null);
        setCellValueToDTO(row, titledColumnsMap, "region", sberbankDomainDTO::setRegion, null);
        setCellValueToDTO(row, titledColumnsMap, "office", sberbankDomainDTO::setOffice, SberbankDomainMapper::vspSlashReplace);
        setCellValueToDTO(row, titledColumnsMap, "address", sberbankDomainDTO::setFullAddress, null);
        setCellValueToDTO(row, titledColumnsMap, "city", sberbankDomainDTO::setCity, null);
        return sberbankDomainDTO;
    }

    private void fillMapByIndexes(Iterator<Row> rowIterator) {
        while (rowIterator.hasNext()){
            Row nextRow = rowIterator.next();
            if (nextRow.getRowNum() > FIRST_ROW_INDEX) {
                SberbankDomainDTO sberbankDomainDTO = fillDTOByCellNumbers(nextRow);
                if (sberbankDomainDTO != null && !Strings.isNullOrEmpty(sberbankDomainDTO.getVsp())) {
                    final String vspCommonValue = getVspCommonValue(sberbankDomainDTO.getVsp());
                    DTO_MAP.putIfAbsent(vspCommonValue, sberbankDomainDTO);
                }
            }
        }
    }

    private SberbankDomainDTO fillDTOByCellNumbers(final Row row){
        final SberbankDomainDTO sberbankDomainDTO = new SberbankDomainDTO();
        // Here the configured column value is used directly as a zero-based cell index.
        setCellValueToDTO(row, "vsp", sberbankDomainDTO::setVsp, SberbankDomainMapper::vspSlashReplace);
        setCellValueToDTO(row, "bank", sberbankDomainDTO::setBank, null);
        setCellValueToDTO(row, "region", sberbankDomainDTO::setRegion, null);
        setCellValueToDTO(row, "office", sberbankDomainDTO::setOffice, SberbankDomainMapper::vspSlashReplace);
        setCellValueToDTO(row, "address", sberbankDomainDTO::setFullAddress, null);
        setCellValueToDTO(row, "city", sberbankDomainDTO::setCity, null);
        return sberbankDomainDTO;
    }

    private void setCellValueToDTO(Row row, final Map<String, Integer> titledColumnsMap, String cellID, Consumer<String> setter, Function<Cell, String> plugin){
        String cellName = getConfigColumnValue(cellID);
        // A header that is not in the sheet gives a null index, and the field is left unset.
        Integer addressCellIndex = titledColumnsMap.get(cellName);
        setCellValueToDTO(row, addressCellIndex, setter, plugin);
    }

    private void setCellValueToDTO(Row row, String cellID, Consumer<String> setter, Function<Cell, String> plugin){
        // The unchecked cast assumes the configured value is an Integer; a String value fails here
        // with ClassCastException.
        Integer index = getConfigColumnValue(cellID);
        setCellValueToDTO(row, index, setter, plugin);
    }

    /**
     * Absent cells are skipped. Without a plugin, the cell's string value is set as is, and a
     * numeric cell throws from getStringCellValue.
     */
    private void setCellValueToDTO(Row row, Integer cellIndex, Consumer<String> setter, Function<Cell, String> plugin){
        if (cellIndex != null){
            Cell cell = row.getCell(cellIndex);
            if (cell != null) {
                if (plugin != null){
                    String cellValue = plugin.apply(cell);
                    setter.accept(cellValue);
                } else {
                    setter.accept(cell.getStringCellValue());
                }
            }
        }
    }

    /**
     * Turns "12/345" into "12-345" so vsp values can be split on a dash. An empty cell gives "",
     * which the callers treat as no vsp.
     */
    private static String vspSlashReplace(Cell vspCell){
        if (vspCell != null){
            String vspEntry = vspCell.getStringCellValue();
            if (!Strings.isNullOrEmpty(vspEntry)) {
                return vspEntry.replaceAll("/", "-");
            } else {
                return Strings.nullToEmpty(vspEntry);
            }
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T getConfigColumnValue(final String id){
        return (T) excelParserConfig.getColumns().get(id);
    }

    /**
     * Header text is trimmed; if two headers match after trimming, the later column wins.
     */
    private Map<String, Integer> getTitledColumnsMap(final Row titleRow){
        Iterator<Cell> rowIterator = titleRow.iterator();
        Map<String, Integer> columnMap = new HashMap<>();
        while (rowIterator.hasNext()){
            Cell nextCell = rowIterator.next();
            String stringCellValue = nextCell.getStringCellValue();
            if (!Strings.isNullOrEmpty(stringCellValue)) {
                stringCellValue = stringCellValue.trim();
                columnMap.put(stringCellValue, nextCell.getColumnIndex());
            }
        }
        return columnMap;
    }

    /**
     * Strips every digit, leaving the separator and any other text: "12/345" gives "/".
     */
    public String getVspSplitter(String vspText){
        return DIGITS_PATTERN.matcher(vspText).replaceAll("");
    }

    public String getVspCommonValue(String vspText){
        return getVspCommonValue(vspText, "-");
    }

    /**
     * Joins the numeric parts before and after the splitter, dropping their leading zeros
     */
    public String getVspCommonValue(String vspText, String splitter){
        if (!Strings.isNullOrEmpty(vspText)){
            String[] values = vspText.split(splitter);
            if (values != null && values.length > 1){
                // Both parts must be plain decimal integers within int range, or
                // NumberFormatException is thrown. Parts after the second are ignored. Example:
                // "012-0345" gives "12" + "-" + "345" = "12-345". The dash keeps "1-2345" and
                // "12-345" apart.
                Integer mrf = Integer.parseInt(values[0]);
                Integer vsp = Integer.parseInt(values[1]);
                return mrf.toString() + "-" + vsp.toString();
            }
        }
        return "";
    }
}
