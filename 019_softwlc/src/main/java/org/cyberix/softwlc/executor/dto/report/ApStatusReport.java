package org.cyberix.softwlc.executor.dto.report;

import com.google.common.base.Strings;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.cyberix.softwlc.executor.misc.ApProblem;
import org.cyberix.softwlc.executor.misc.CyberixObjGeo;
import org.cyberix.softwlc.executor.services.resource.ReportTemplateName;
import org.jooq.Field;
import org.jooq.Record;

/**
 * Класс, отвечающий за формирование необходимых данных отчета.
 */
public class ApStatusReport extends AbstractReport<ApStatusRowDTO> {

    /**
     * Maps the numeric status code to a problem; codes outside 0..5 fall back to UNKNOWN in
     * getProblem.
     */
    private static final Map<Integer, ApProblem> PROBLEMS_MAP;
    private static final DateTimeFormatter reportDateFormatter =
            DateTimeFormatter.ofPattern("dd:MM:yyyy");
    private static final DateTimeFormatter reportTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Produces the offset followed by the zone ID in brackets for the report header.
     */
    private static final DateTimeFormatter reportZoneFormatter =
            DateTimeFormatter.ofPattern("Z'['VV']'");

    static {
        PROBLEMS_MAP = new HashMap<>();
        PROBLEMS_MAP.put(0, ApProblem.NO_PROBLEM);
        PROBLEMS_MAP.put(1, ApProblem.ACCIDENTS);
        PROBLEMS_MAP.put(2, ApProblem.NOT_AVAILABLE);
        PROBLEMS_MAP.put(3, ApProblem.OUT_OF_SERVICE);
        PROBLEMS_MAP.put(4, ApProblem.NOT_SYNCHRONIZED);
        PROBLEMS_MAP.put(5, ApProblem.IP_NOT_SET);
    }

    /**
     * Поток данных, необходимых для заполнения отчета.
     */
    private final Iterator<org.jooq.Record> iterator;

    /**
     * Текущие полученные данные из потока.
     */
    private ApStatusRowDTO currentBean;

    /**
     * Статистика по точка доступа.
     */
    private final ApStatusStatistics apStatusStatistics;

    public ApStatusReport(ApStatusStatistics apStatusStatistics,
                          Iterator<Record> iterator) {
        super(true);
        this.iterator = iterator;
        this.apStatusStatistics = apStatusStatistics;
    }

    /**
     * Same row protocol as the session report: a null iterator gives true forever, and a null row
     * or any exception gives false.
     */
    @Override
    public boolean next() {
        try {
            if (iterator == null) {
                return true;
            }

            Record rs = iterator.next();

            if (rs != null) {
                String ip = rs.get(CyberixObjGeo.IP.getField(), String.class);
                String mac = rs.get(CyberixObjGeo.MAC.getField(), String.class);
                // Built before the DTO so that an empty address part adds nothing instead of a
                // "null" text.
                String address = getAddress(rs);
                // getProblem maps a null status to the unknown problem.
                String problem = getProblem(rs);
                String info = rs.get(CyberixObjGeo.STATUS_CAUSE.getField(), String.class);
                Integer available = rs.get(CyberixObjGeo.AVAILABLE.getField(), Integer.class);
                Integer status = rs.get(CyberixObjGeo.STATUS.getField(), Integer.class);

                currentBean = new ApStatusRowDTO(mac, ip, address, problem, info,
                        available, status);
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Составляем строку с адрессом местоположения точки доступа.
     *
     * @param rs запись выборки со всеми значениями
     * @return адресная строка
     */
    private String getAddress(Record rs) {
        // Parts are joined in this order, each non-empty part followed by one space, so the result
        // ends with a trailing space. An empty country becomes "Россия ". Example: zip "630000",
        // empty country, city "Moscow" gives "630000 Россия Moscow ".
        return getStringFromResultSet(rs, CyberixObjGeo.ZIP.getField()) +
                getStringFromResultSet(rs, CyberixObjGeo.COUNTRY.getField(),
                        "", "Россия ") +
                getStringFromResultSet(rs, CyberixObjGeo.REGION.getField()) +
                getStringFromResultSet(rs, CyberixObjGeo.DISTRICT.getField()) +
                getStringFromResultSet(rs, CyberixObjGeo.CITY.getField()) +
                getStringFromResultSet(rs, CyberixObjGeo.STREET.getField()) +
                getStringFromResultSet(rs, CyberixObjGeo.HOUSE.getField()) +
                getStringFromResultSet(rs, CyberixObjGeo.BUILDING.getField(), "к. ") +
                getStringFromResultSet(rs, CyberixObjGeo.FLOOR.getField(), "эт. ") +
                getStringFromResultSet(rs, CyberixObjGeo.OFFICE.getField(), "оф. ");
    }

    /**
     * Сохраняет значение из {@link Record} в виде строки.
     *
     * @param filed поле значение, которого нужно получить
     * @return значение поля в виде строки или пустую строку, если значение
     * поля пустое
     */
    private String getStringFromResultSet(Record resultSet,
                                          Field<Object> filed) {
        // No prefix and an empty default, so a missing value adds nothing to the address.
        return getStringFromResultSet(resultSet, filed, "", "");
    }

    /**
     * Получить значение поля из {@link Record} в виде строки с добавлением
     * префикса и постфикса, если такое значение присутствует.
     *
     * @param filed       поле значение, которого нужно получить
     * @param delimiter   разделитель, который добавляется к значению
     * @return значение поля или пустую строку в виде строки с разделителем
     * <p>Например для поля country со значением 'Russia' вернется строка 'Russia '</p>
     */
    private String getStringFromResultSet(Record resultSet,
                                          Field<Object> filed,
                                          String delimiter) {
        // The prefix is added only when the value is present; a missing value still yields an
        // empty string.
        return getStringFromResultSet(resultSet, filed, delimiter, "");
    }


    /**
     * Получить значение поля из {@link Record} в виде строки с добавлением
     * префикса и постфикса, если такое значение присутствует.
     *
     * @param filed         поле значение, которого нужно получить
     * @param delimiter     разделитель, который добавляется к значению
     * @param defaultString дефолтное значерние вместо пустой строки
     * @return значение поля или дефолтное значение в виде строки с разделителем
     * <p>Например для поля country со значением {@code Russia}, разделитель
     * {@code ""} и дефолтное значение {@code "Rossiya "}
     * вернется строка {@code "Russia "}</p>
     */
    private String getStringFromResultSet(Record resultSet,
                                          Field<Object> filed,
                                          String delimiter,
                                          String defaultString) {

        // Value converted to a string; both null and "" count as absent.
        String value = resultSet.get(filed, String.class);
        if (!Strings.isNullOrEmpty(value)) {
            // Example: prefix "эт. " and value "3" give "эт. 3 ".
            return delimiter + value + " ";
        }
        return defaultString;
    }

    /**
     * Преобразовать код проблемы в текстовое значение.
     *
     * @return причина проблемы точки доступа в виде строки
     */
    private String getProblem(Record rs) {
        // A null status is not unboxed and falls back to UNKNOWN.
        Integer problemID = rs.get(CyberixObjGeo.STATUS.getField(), Integer.class);
        return PROBLEMS_MAP.getOrDefault(problemID, ApProblem.UNKNOWN).getDescription();
    }

    /**
     * Resolves template fields against the current row built by next().
     */
    @Override
    public Object getFieldValue(JRField field) throws JRException {
        return getFieldValue(currentBean, field);
    }

    // Функции для формирования шапки отчета
    public Long getApTotalNumber() {
        return apStatusStatistics.getApTotal();
    }

    public Long getApWorking() {
        return apStatusStatistics.getApWorking();
    }

    public Long getApUnavailable() {
        return apStatusStatistics.getApUnavailable();
    }

    public Long getApWithProblems() {
        return apStatusStatistics.getApWithProblems();
    }

    @Override
    public String toString() {
        return "ApStatusReportDTO{" +
                "apTotalNumber=" + apStatusStatistics.getApTotal() +
                ", apWorking=" + apStatusStatistics.getApWorking() +
                ", apUnavailable=" + apStatusStatistics.getApUnavailable() +
                ", apWithProblems=" + apStatusStatistics.getApWithProblems() +
                '}';
    }

    @Override
    public ReportTemplateName getReportTemplateName() {
        return ReportTemplateName.AP_STATUS;
    }

    @Override
    public Map<String, Object> getReportParameters() {
        // Uses the JVM default zone and the current moment of the call, so every call can yield a
        // different date and time.
        ZonedDateTime zonedDateTime = ZonedDateTime.now();
        Map<String, Object> parameters = new HashMap<>();

        // The date uses colons as separators, e.g. "05:03:2024".
        parameters.put("date", zonedDateTime.format(reportDateFormatter));
        parameters.put("time", zonedDateTime.format(reportTimeFormatter));
        parameters.put("zone", zonedDateTime.format(reportZoneFormatter));
        // The counts are boxed from long values and never null.
        parameters.put("apTotalNumber", getApTotalNumber());
        parameters.put("apWorking", getApWorking());
        parameters.put("apUnavailable", getApUnavailable());
        parameters.put("apWithProblems", getApWithProblems());

        return parameters;
    }

    @Override
    public ApStatusRowDTO getCurrent() {
        return currentBean;
    }
}
