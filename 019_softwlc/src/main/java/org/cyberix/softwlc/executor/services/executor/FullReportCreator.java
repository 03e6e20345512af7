/*
 * Assembles a full report as a list of Jasper prints: a title page, one section per report named
 * by the picked checkboxes, and an error page if any errors were collected. Checkbox names are
 * grouped into report keys with chart and table flags. Each key is mapped to a handler name and a
 * client_type value, and each handler gets its own copy of the parameters plus a shared concurrent
 * error map. The method blocks until every section is done, so the result runs title, sections in
 * launch order, then errors.
 */
package org.cyberix.softwlc.executor.services.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.softwlc.executor.fullreport.ReportTitle;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.ReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FullReportCreator {

    private static final Logger logger = LoggerFactory.getLogger(FullReportCreator.class);

    private static final int reportTitleListPosition = 0;

    private final NbiClient nbiClient;

    /**
     * Spring fills this map with the ReportCreator beans keyed by bean name, so the handler names
     * derived below and 'REPORT_ERRORS' must match bean names.
     */
    private final Map<String, ReportCreator> reportHandlers;

    @Autowired
    public FullReportCreator(NbiClient client, Map<String, ReportCreator> reportHandlers) {
        this.nbiClient = client;
        this.reportHandlers = reportHandlers;
    }

    /**
     * Builds the full report: the title page, the sections for the picked
     * checkboxes and, if any section failed, an error page
     */
    public List<JasperPrint> createFullReport(Map<String, String> fullReportParams,
                                              List<ReportCheckbox> pickedCheckboxes) {
        List<JasperPrint> finalReportElements = new ArrayList<>();
        try {
            // The title is produced by waiting on its future, and a failure there aborts the whole
            // report instead of being listed on the error page.
            finalReportElements.addAll(reportTitleListPosition,
                    new ReportTitle().createReport(fullReportParams, null,
                            "SOFTWLC_TITLE_PAGE.jrxml", null, null).get());
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }

        // Report name -> (chart picked, table picked)
        Map<String, MutablePair<Boolean, Boolean>> readyCheckboxes = new HashMap<>();

        for (ReportCheckbox checkbox: pickedCheckboxes) {
            // Names are split at the last underscore, so 'ENT_TRAFFIC_DEVICES_CHART' gives key
            // 'ENT_TRAFFIC_DEVICES' and item 'CHART'; a name with no underscore would make
            // substring(0, -1) throw.
            int index = checkbox.name().lastIndexOf("_");
            String item = checkbox.name().substring(index + 1);
            String key = checkbox.name().substring(0, index);

            MutablePair<Boolean, Boolean> pair = readyCheckboxes.get(key);
            if (pair == null) {
                pair = new MutablePair<>(false, false);
            }
            // A suffix other than CHART or TABLE leaves both flags as they were, but the key is
            // still stored and its handler still runs.
            switch (item) {
                case "CHART":
                    pair.setLeft(true);
                    break;
                case "TABLE":
                    pair.setRight(true);
                    break;
            }
            readyCheckboxes.put(key, pair);
        }

        List<CompletableFuture<List<JasperPrint>>> jasperPrintsFutures = new ArrayList<>();

        ConcurrentHashMap<String, List<String>> errorMap = new ConcurrentHashMap<>();

        // Keys come from a HashMap, so sections are launched, and later appear, in no fixed order
        // relative to the checkbox list.
        for (Map.Entry<String, MutablePair<Boolean, Boolean>> entry: readyCheckboxes.entrySet()) {
            String handlerName = entry.getKey();

            // By example: 'HS_X' sets client_type hotspot and becomes handler 'X';
            // 'ENT_TRAFFIC_DEVICES' sets equipment, drops '_DEVICES' to give 'ENT_TRAFFIC' and
            // becomes 'TRAFFIC'; any other 'ENT_Y' sets enterprise and becomes 'Y'. Keys matching
            // neither keep their full name and leave client_type as it was.
            if (handlerName.contains("HS")) {
                fullReportParams.put("client_type", "hotspot");
                handlerName = handlerName.substring(handlerName.indexOf("_") + 1);
            } else if (handlerName.contains("ENT")) {
                if (handlerName.contains("TRAFFIC_DEVICES")) {
                    fullReportParams.put("client_type", "equipment");
                    handlerName = handlerName.replace("_DEVICES", "");
                } else {
                    fullReportParams.put("client_type", "enterprise");
                }

                handlerName = handlerName.substring(handlerName.indexOf("_") + 1);
            }
            try {
                ReportCreator reportCreator = reportHandlers.get(handlerName);
                // The parameters are copied here because client_type is overwritten in the shared
                // map for the next key; the handler also receives the unsplit key and its flags.
                CompletableFuture<List<JasperPrint>> report = reportCreator.createReport(new HashMap<>(fullReportParams),
                        nbiClient, entry.getKey(), entry.getValue(), errorMap);
                jasperPrintsFutures.add(report);
            } catch (RuntimeException e) {
                // A missing handler makes get return null, so the call throws
                // NullPointerException; that, and any other RuntimeException thrown while starting
                // the section, is recorded under the derived handler name for the error page.
                List<String> errorList = new ArrayList<>();
                errorList.add("Handler not found");
                errorMap.put(handlerName, errorList);
            }
        }

        jasperPrintsFutures.forEach((future) -> {
            // join waits for each section in launch order and rethrows a failed section as
            // CompletionException, which ends the whole report.
            finalReportElements.addAll(future.join());
        });

        try {
            // Checked only after every section has been joined, so errors added to the map while
            // sections ran are included.
            if (!errorMap.isEmpty()) {
                // The error page gets the shared parameter map, which still holds the client_type
                // set for the last key processed.
                finalReportElements.addAll(reportHandlers.get("REPORT_ERRORS")
                        .createReport(fullReportParams, null,
                                "REPORT_ERRORS", null, errorMap).get());
            }
            return finalReportElements;
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Error while async creating reports: ", e);
            throw new RuntimeException(e);
        }
    }
}
