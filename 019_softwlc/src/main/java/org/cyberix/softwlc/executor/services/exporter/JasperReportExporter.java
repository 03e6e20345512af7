/*
 * Produces a PDF from a JasperReports XML template. The template named by the report is loaded
 * from the classpath and compiled on every call. It is then filled with the report's parameters,
 * with the report itself as the row source, and streamed out as PDF. No compiled template is kept
 * between calls.
 */
package org.cyberix.softwlc.executor.services.exporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.cyberix.softwlc.executor.dto.report.AbstractReport;

public class JasperReportExporter<T extends AbstractReport<?>> implements ReportExporter<T> {

    @Override
    public void exportReport(OutputStream outputStream, T reportData) throws Exception {
        //компилируем шаблон
        JasperReport jasperReport = compileReport(reportData);
        //если данных нет, печатаем все секции отчета без детализации
        jasperReport.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);

        JasperPrint jasperPrint = fillReport(jasperReport, reportData);
        // Экспортируем результат
        JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream);
    }

    private JasperReport compileReport(T reportData) throws IOException, JRException {
        String jasperTemplateName = reportData.getReportTemplateName().getJasperTemplateName();
        // Resource paths start with a slash, so they resolve from the classpath root. The stream
        // is closed once the design is loaded and compiled.
        try (InputStream stream = getClass().getResourceAsStream(jasperTemplateName)) {
            JasperDesign jasperDesign = JRXmlLoader.load(stream);
            // Компилируем XML файл в объект формата .jasper
            return JasperCompileManager.compileReport(jasperDesign);
        }
    }

    private JasperPrint fillReport(JasperReport jasperReport, T reportData) throws JRException {
        // The parameter map feeds the template parameters, while reportData supplies the detail
        // rows.
        return JasperFillManager.fillReport(jasperReport, reportData.getReportParameters(), reportData);
    }

}
