/*
 * Writes a report as semicolon-separated text for spreadsheet import. On the first call per
 * instance it writes an optional byte order mark and a header line loaded from a classpath
 * template, then one line per report row. The header flag lives in the instance, so a reused
 * exporter writes the header only once.
 */
package org.cyberix.softwlc.executor.services.exporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.io.IOUtils;
import org.cyberix.softwlc.executor.dto.report.AbstractReport;
import org.cyberix.softwlc.executor.dto.report.ReportRow;

public class CsvReportExporter<T extends AbstractReport<?>> implements ReportExporter<T> {

    public static final String BOM_CHARACTER = "\uFEFF";

    private static final String CSV_DELIMITER = ";";

    /**
     * Set after the first header write and never reset, so later calls on this instance append
     * rows only.
     */
    private boolean headerExists = false;

    /**
     * Выгрузка отчета для возможности импорта в табличный редактор Microsoft Excel
     *
     * @throws IOException если произошла ошибка ввода/вывода
     */
    @Override
    public void exportReport(OutputStream outputStream, T reportData) throws IOException, JRException {
        // Uses the platform default charset, and the byte order mark is written only when that
        // charset can encode it. The writer is only flushed, not closed, so the caller's stream
        // stays open.
        PrintWriter pw = new PrintWriter(outputStream);
        if (!headerExists) {
            CharsetEncoder charsetEncoder = Charset.defaultCharset().newEncoder();
            if (charsetEncoder.canEncode(BOM_CHARACTER)) {
                pw.write(BOM_CHARACTER);
            }
            pw.println(getHeadersFromResource(reportData));
            headerExists = true;
        }
        while (reportData.next()) {
            ReportRow current = reportData.getCurrent();
            // Elements are joined as they are, e.g. [a, b, c] becomes a;b;c.
            String csvString = String.join(CSV_DELIMITER, current.getReportRowElements());
            pw.println(csvString);
        }
        pw.flush();
    }

    private String getHeadersFromResource(T reportData) throws IOException {
        String templateFilename = reportData.getReportTemplateName().getCsvTemplateName();
        try (InputStream inputStream = getClass().getResourceAsStream(templateFilename)) {
            return IOUtils.toString(inputStream, StandardCharsets.US_ASCII.name());
        }
    }

}
