package org.cyberix.softwlc.executor.sql;

import java.io.OutputStream;

import org.cyberix.softwlc.executor.dto.report.AllSessionRequest;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterFactory;

/**
 * БД Радиуса.
 */
public interface RadiusStorage {
    /**
     * Создать отчет о всех радиус сессиях.
     *
     * @param exporterFactory   фабрика экспортеров
     * @param allSessionRequest запрос на получение всех сессий
     * @param outputStream      поток вывода
     * @throws Exception {@link Exception}
     */
    void createAllSessionReport(ReportExporterFactory exporterFactory, AllSessionRequest allSessionRequest, OutputStream outputStream) throws Exception;
}
