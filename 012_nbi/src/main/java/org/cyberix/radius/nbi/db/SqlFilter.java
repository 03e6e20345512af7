package org.cyberix.radius.nbi.db;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cyberix.radius.nbi.tools.CommonUtils;

/**
 * Объект, позволяющий собирать условия для SQL-запросов
 */
public class SqlFilter {

    /**
     * Formats to day precision only, so the time of day in a passed Date never reaches the SQL;
     * this one instance is shared by every SqlFilter.
     */
    private static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /** Список условий */
    private final List<String> parts = new ArrayList<>();
    /** Список параметров для подстановки в prepared statement */
    private final List<Object> parameters = new ArrayList<>();

    /**
     * Добавляет условие для WHERE
     *
     * @param sqlPart фрагмент SQL-запроса
     * @param parameters параметр для подстановки в preparedStatement
     * @return текущий класс
     */
    public SqlFilter put(String sqlPart, Object... parameters) {
        // A null fragment or a null varargs array fails here with NullPointerException, before
        // anything is added, so the filter is never left half-updated.
        Objects.requireNonNull(sqlPart);
        Objects.requireNonNull(parameters);
        this.parts.add(sqlPart);
        // Values are appended in call order, and getWhereClause joins the parts in that same
        // order, so the parameters line up with the '?' marks left to right.
        Stream.of(parameters).forEach(this.parameters::add);
        return this;
    }

    /**
     * Добавляет условия и параметры другого фильтра
     *
     * @param filter под-условие
     * @return текущий класс
     */
    public SqlFilter put(SqlFilter filter) {
        // The other filter's parts become separate AND terms here rather than one grouped term,
        // and its values follow the ones already held, which keeps placeholder order intact.
        parts.addAll(filter.parts);
        parameters.addAll(filter.parameters);
        return this;
    }

    /**
     * Добавляет условие для строкового поля поиска
     *
     * @param fieldName имя поля
     * @param value значение (если null то не добавляет условие)
     * @return текущий класс
     */
    public SqlFilter putStringCondition(String fieldName, String value) {
        if (value != null) {
            // The value is bound as a parameter and wrapped for a substring match, e.g. abc
            // becomes %abc% after escaping.
            put(fieldName + " LIKE ?", "%" + CommonUtils.escapeLike(value) + "%");
        }

        return this;
    }

    /**
     * Добавляет условие для строкового поля поиска по нескольким полям
     * (поля объединяются через CONCAT_WS с разделителем '/')
     *
     * @param fieldNames имена полей
     * @param value значение (если null то не добавляет условие)
     * @return текущий класс
     */
    public SqlFilter putMultipleStringCondition(String value, String... fieldNames) {
        if (value != null) {
            // For fields a and b this builds "CONCAT_WS('/',a,b) ", so the value may match text
            // that spans a separator.
            final String fields = Arrays
                    .stream(fieldNames)
                    .collect(Collectors.joining(",", "CONCAT_WS('/',", ") "));
            put(fields + " LIKE ?", "%" + CommonUtils.escapeLike(value) + "%");
        }

        return this;
    }

    /**
     * Добавляет условие для логического поля поиска
     *
     * @param fieldName имя поля
     * @param value значение
     * @return текущий класс
     */
    public SqlFilter putBoolCondition(String fieldName, boolean value) {
        // Written into the SQL as 1 or 0, so no parameter is added.
        put(fieldName + " = " + convertBoolToString(value));

        return this;
    }

    /**
     * Добавляет условие для целочисленного поля поиска
     *
     * @param fieldName имя поля
     * @param value значение
     * @return текущий класс
     */
    public SqlFilter putIntCondition(String fieldName, int value) {
        // The number is written into the SQL itself and adds no parameter, so placeholder counts
        // stay unchanged.
        put(fieldName + " = " + value);

        return this;
    }

    /**
     * Добавляет условие с датой
     *
     * @param fieldName имя поля
     * @param value значение
     * @return текущий класс
     */
    public SqlFilter putFromDateCondition(String fieldName, Date value) {
        // The lower bound is inclusive and holds only the date part.
        put(fieldName + " >= '" + formatDate(value) + "'");

        return this;
    }

    /**
     * Добавляет условие с датой
     *
     * @param fieldName имя поля
     * @param value значение
     * @return текущий класс
     */
    public SqlFilter putEndDateCondition(String fieldName, Date value) {
        // The upper bound is inclusive and holds only the date part.
        put(fieldName +  " <= '" + formatDate(value) + "'");

        return this;
    }

    /**
     * Возвращает string для WHERE в SQL-запросе
     *
     * @return WHERE
     */
    public String getWhereClause() {
        // Parentheses keep an OR inside one part from binding across the AND, e.g. "(a = 1) AND (b
        // LIKE ?)". With no parts this returns an empty string, so the caller must not emit WHERE
        // then.
        return this.parts
                .stream()
                .map(part -> '(' + part + ')')
                .collect(Collectors.joining(" AND "));
    }

    /**
     * Возвращает список значений для передачи в prepared statement
     *
     * @return список значений для prepared statement
     */
    public List<Object> getParameters() {
        // This is a read-only view, not a snapshot; later put calls show up in a list obtained
        // earlier.
        return Collections.unmodifiableList(this.parameters);
    }

    /**
     * Добавляет условие сравнения даты, вычисленной как начальная дата плюс период в минутах
     */
    public SqlFilter putCalculatedDateCondition(String startDateTimeFieldName, String periodMinutesFieldName, String logicOp, String value, Date date) {
        // Only date is bound, and the fragment built here holds no '?' of its own, so value must
        // supply the placeholder. The parentheses from getWhereClause keep the inner AND local.
        put(periodMinutesFieldName + " IS NOT NULL AND DATE_ADD(" + startDateTimeFieldName + ", INTERVAL " + periodMinutesFieldName + " MINUTE) " + logicOp + " " + value, date);
        return this;
    }

    /**
     * Boolean columns are compared against the integers 1 and 0.
     */
    private String convertBoolToString(boolean value) {
        return value ? "1" : "0";
    }

    private static String formatDate(Date value) {
        synchronized (dateFormatter) {
            return dateFormatter.format(value);
        }
    }

}
