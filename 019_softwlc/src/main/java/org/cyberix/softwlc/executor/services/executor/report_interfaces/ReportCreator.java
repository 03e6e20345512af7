/*
 * Contract for asynchronous report builders that turn NBI statistics into filled Jasper pages and
 * put errors in a shared map instead of failing the caller. Implementations provide createReport,
 * a template path and a logger. The default methods compile a JRXML template from the classpath
 * and reject NBI responses that carry a nonzero code.
 */
package org.cyberix.softwlc.executor.services.executor.report_interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.slf4j.Logger;

public interface ReportCreator {

    CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient,
                                                      String jrxmlFileName, MutablePair<Boolean, Boolean> mode,
                                                      ConcurrentHashMap<String, List<String>> errorMap);

    String getPathTemplate();

    Logger getLogger();

    /**
     * Loads and compiles the template on every call. The path is resolved against the implementing
     * class, so a leading slash makes it absolute on the classpath.
     */
    default JasperReport getCompiledReport(String jrxmlFileName) throws IOException, JRException {
        try(InputStream stream = getClass().getResourceAsStream(jrxmlFileName)) {
            JasperDesign jasperDesign = JRXmlLoader.load(stream);
            return JasperCompileManager.compileReport(jasperDesign);
        }
    }

    /**
     * A null response is accepted without a check. For a nonzero code the details are logged after
     * errorMsg and thrown after the NBI_ERROR message, which is localized with a null locale.
     */
    default void checkResponse(NbiResponse response, String errorMsg) {
        if (response == null) {
            return;
        }
        if (response.getCode().intValue() != 0) {
            String errorMessage = "\nERROR: %s: %s".formatted(response.getCode(), response.getDetail());
            getLogger().error(errorMsg.concat(errorMessage));
            throw new RuntimeException(
                    ReportUtils.getLocalizedMessage(ReportError.NBI_ERROR.getErrorKey(), null).concat(errorMessage));
        }
    }
}
