package org.cyberix.softwlc.executor.sql;

import java.io.OutputStream;

import org.cyberix.softwlc.executor.dto.report.ApStatusStatistics;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterFactory;

/**
 * Эльтекс БД.
 */
public interface CyberixStorage {
    /**
     * Создать отчет о состоянии устройств.
     *
     * @param exporterFactory фабрика экспортеров
     * @param domain          домен
     * @param outputStream    поток вывода
     * @return статистика по точкам доступа
     * @throws Exception {@link Exception}
     */
    ApStatusStatistics createApStatusReport(ReportExporterFactory exporterFactory, String domain, OutputStream outputStream) throws Exception;
}
