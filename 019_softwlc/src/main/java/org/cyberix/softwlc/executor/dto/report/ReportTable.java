package org.cyberix.softwlc.executor.dto.report;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.cyberix.softwlc.executor.services.resource.ReportTemplateName;

/**
 * Источник данных отчета: шаблон, параметры и текущая строка.
 */
public interface ReportTable<T extends ReportRow> extends JRDataSource {

    /**
     * Наименование шаблона jasper-файла отчета.
     *
     * @return идентификатор шаблона для соответствующего отчета
     */
    ReportTemplateName getReportTemplateName();

    /**
     * Параметры, необходимые для заполнения отчета.
     *
     * @return параметры отчета
     */
    Map<String, Object> getReportParameters();

    /**
     * Текущаяя запись данных отчета.
     *
     * @return текущий бин с данными
     */
    T getCurrent();
}
