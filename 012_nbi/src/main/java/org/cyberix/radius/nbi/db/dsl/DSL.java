/*
 * Builds SQL statements as text by appending clauses to one StringBuilder in the order the fluent
 * calls are made; nothing checks that order, so callers must call from, join, on, where and
 * orderBy in SQL order. The hasWhere flag makes the first condition open with WHERE and later ones
 * with AND. Static helpers format values and conditions for the text, and fetch runs a finished
 * select and copies rows onto beans by column label.
 */
package org.cyberix.radius.nbi.db.dsl;

import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * A small builder of SQL text: select/delete/insertInto, from, join/on, where/and, orderBy.
 * Values written with quote are escaped; empty conditions are left out.
 */
public final class DSL {
    private final StringBuilder sql = new StringBuilder();
    /**
     * Set by the first non-blank condition; decides between WHERE and AND for later ones.
     */
    private boolean hasWhere;

    private DSL(String start) {
        sql.append(start);
    }

    public static DSL select(String... columns) {
        // No columns gives SELECT *; select("a", "b") starts with SELECT a, b.
        return new DSL("SELECT " + (columns.length == 0 ? "*" : String.join(", ", columns)));
    }

    public static DSL delete() {
        return new DSL("DELETE");
    }

    public static DSL insertInto(String table, String... columns) {
        // One placeholder per column: insertInto("t", "x", "y") gives INSERT INTO t (x, y) VALUES
        // (?, ?), so the values are bound later rather than written into the text.
        String marks = Arrays.stream(columns).map(c -> "?").collect(Collectors.joining(", "));
        return new DSL("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")");
    }

    public DSL from(String table) {
        sql.append(" FROM ").append(table);
        return this;
    }

    public DSL join(String table) {
        sql.append(" JOIN ").append(table);
        return this;
    }

    public DSL on(String condition) {
        sql.append(" ON ").append(condition);
        return this;
    }

    public DSL where(String condition) {
        // where is only another name for and, so where("a").where("b") gives WHERE (a) AND (b).
        return and(condition);
    }

    public DSL and(String condition) {
        if (condition != null && !condition.isBlank()) {
            // Each condition is wrapped in parentheses so an OR inside it cannot bind with a
            // neighbouring AND; null or blank conditions add nothing.
            sql.append(hasWhere ? " AND " : " WHERE ").append('(').append(condition).append(')');
            hasWhere = true;
        }
        return this;
    }

    public DSL orderBy(List<String> fields, String orderType) {
        // Null and blank field names are dropped and the direction is added to every field: fields
        // [a, b] with "DESC" give ORDER BY a DESC, b DESC, and any other order type gives ASC.
        List<String> order = fields == null ? new ArrayList<>() : fields.stream()
                .filter(f -> f != null && !f.isBlank()).collect(Collectors.toList());
        if (!order.isEmpty()) {
            String direction = "desc".equalsIgnoreCase(orderType) ? " DESC" : " ASC";
            sql.append(" ORDER BY ").append(order.stream().map(f -> f + direction).collect(Collectors.joining(", ")));
        }
        return this;
    }

    public String sql() {
        return sql.toString();
    }

    /**
     * Runs the select and copies each row's columns into the bean properties of the same names
     * (any case); columns without a property are skipped.
     */
    public <T> List<T> fetch(Class<T> type, Connection connection) throws SQLException, ReflectiveOperationException {
        // Lower-cased property names map to their real names so a column label matches whatever
        // its case; only properties with a setter are kept.
        Map<String, String> properties = new HashMap<>();
        for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(type)) {
            if (descriptor.getWriteMethod() != null) {
                properties.put(descriptor.getName().toLowerCase(), descriptor.getName());
            }
        }
        List<T> result = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql())) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                // The bean type needs an accessible no-argument constructor, otherwise a
                // ReflectiveOperationException is thrown.
                T item = type.getDeclaredConstructor().newInstance();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    String property = properties.get(meta.getColumnLabel(i).toLowerCase());
                    // Null column values are skipped, so the property keeps the value the
                    // constructor gave it.
                    if (value != null && property != null) {
                        BeanUtils.setProperty(item, property, value);
                    }
                }
                result.add(item);
            }
        }
        return result;
    }

    public static String quote(String value) {
        // Backslashes and single quotes are doubled inside the quotes, e.g. it's becomes 'it''s';
        // null becomes the bare keyword NULL.
        return value == null ? "NULL" : "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    public static String dbEquals(String column, String value) {
        // The value is written as it stands, so callers pass an already quoted literal such as the
        // result of quote.
        return column + " = " + value;
    }

    public static String dbNotEquals(String column, String value) {
        return column + " <> " + value;
    }

    /**
     * "column IN ('a','b')"; empty for no values. Empty strings and negative numbers, which callers
     * get for an absent filter ("".split(...), Convert.getInt(s, -1)), are left out.
     */
    public static String dbIn(Object[] values, String column) {
        // Values ["a", "", -1, 7] for column c give c IN ('a', 7); when all are left out the
        // result is the empty string, which and() then skips.
        List<String> list = values == null ? new ArrayList<>() : Arrays.stream(values)
                .filter(v -> v != null && !"".equals(v) && !(v instanceof Number && ((Number) v).longValue() < 0))
                .map(v -> v instanceof Number ? v.toString() : quote(String.valueOf(v)))
                .collect(Collectors.toList());
        return list.isEmpty() ? "" : column + " IN (" + String.join(", ", list) + ")";
    }

    /**
     * The reversed value as an SQL literal: domains are stored reversed (root.a -> a.toor) so nested
     * domains share a prefix; callers write it into SQL text ("domain = 'a.toor'").
     */
    public static String reverseValue(String value) {
        // "root.a" gives 'a.toor'; null stays null rather than the NULL keyword.
        return value == null ? null : quote(new StringBuilder(value).reverse().toString());
    }

    public static String reverseColumn(String column, String table) {
        // reverseColumn("domain", "u") gives REVERSE(u.domain) AS domain, turning the stored
        // reversed value back when it is selected.
        return "REVERSE(" + table + "." + column + ") AS " + column;
    }
}
