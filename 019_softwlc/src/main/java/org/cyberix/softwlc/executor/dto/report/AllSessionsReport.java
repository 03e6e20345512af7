/*
 * Serves user session rows to JasperReports as a data source over a jOOQ record iterator. Each
 * next() call pulls one record, reads its accounting columns into a new UserSessionItem and keeps
 * it as the current bean. getFieldValue and getCurrent then read from that bean until the
 * following call, so next() has to come before any field is read. The ALL_SESSIONS template is
 * filled with no parameters.
 */
package org.cyberix.softwlc.executor.dto.report;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.cyberix.softwlc.executor.misc.Radacct;
import org.cyberix.softwlc.executor.services.resource.ReportTemplateName;
import org.cyberix.softwlc.executor.sql.LocalDateConverter;

/**
 * Отчет по всем сессиям пользователей.
 */
public class AllSessionsReport extends AbstractReport<UserSessionItem> {

    /**
     * Пул записей выборки БД.
     */
    private final Iterator<org.jooq.Record> iterator;

    /**
     * Текущая запись из выборки БД(исключительно для внутреннего удобного представления).
     */
    private UserSessionItem currentBean;

    /**
     * Конвертер даты из записи БД в строку.
     */
    private final LocalDateConverter localDateConverter = new LocalDateConverter();

    public AllSessionsReport(Iterator<org.jooq.Record> iterator) {
        super(true);
        this.iterator = iterator;
    }

    @Override
    public ReportTemplateName getReportTemplateName() {
        return ReportTemplateName.ALL_SESSIONS;
    }

    @Override
    public Map<String, Object> getReportParameters() {
        return Collections.emptyMap();
    }

    /**
     * Returns null until the first successful next(), and afterwards the bean built from the
     * latest record.
     */
    @Override
    public UserSessionItem getCurrent() {
        return currentBean;
    }

    @Override
    public boolean next() {
        try {
            if (iterator == null) {
                return true;
            }

            // Once the iterator is exhausted this throws NoSuchElementException, and the catch
            // below turns that into false, which is how the data source reports its end.
            org.jooq.Record rs = iterator.next();

            if (rs != null) {
                // асоциация значения из записи БД с соотвествующим полем (и типом).
                String username = rs.get(Radacct.USERNAME.getField(), String.class);
                String mac = rs.get(Radacct.CALLING_STATION_ID.getField(), String.class);
                String ip = rs.get(Radacct.FRAMED_IP_ADDRESS.getField(), String.class);
                String apDomain = rs.get(Radacct.ACCT_AP_DOMAIN.getField(), String.class);
                String ssid = rs.get(Radacct.ACCT_SSID.getField(), String.class);
                String nasMac = rs.get(Radacct.CALLED_STATION_ID.getField(), String.class);
                String nasIp = rs.get(Radacct.NAS_IP_ADDRESS.getField(), String.class);
                // The two timestamps are looked up by column name and turned into strings by
                // LocalDateConverter, while the other columns rely on jOOQ type conversion to
                // String or Long.
                String acctStartTime = rs.get(Radacct.ACCT_START_TIME.getFieldName(), localDateConverter);
                String acctStopTime = rs.get(Radacct.ACCT_STOP_TIME.getFieldName(), localDateConverter);
                String sessionTime = rs.get(Radacct.ACCT_SESSION_TIME.getField(), String.class);
                Long inputOctets = rs.get(Radacct.ACCT_INPUT_OCTETS.getField(), Long.class);
                Long outputOctets = rs.get(Radacct.ACCT_OUTPUT_OCTETS.getField(), Long.class);

                // сохранение текущей записи БД.
                currentBean = new UserSessionItem(username, mac, ip, apDomain, ssid, nasMac, nasIp,
                        acctStartTime, acctStopTime, sessionTime, inputOctets, outputOctets);
                return true;
            }

            return false;
        } catch (Exception e) {
            // Any exception while reading or converting a record also ends the data, with no row
            // for that record.
            return false;
        }
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        // Delegates to the inherited two-argument lookup on the bean built by the last next().
        return getFieldValue(currentBean, jrField);
    }
}
