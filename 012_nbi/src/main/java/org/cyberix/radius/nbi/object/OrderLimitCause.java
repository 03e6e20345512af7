package org.cyberix.radius.nbi.object;

/**
 * Sorting and paging of a list request: the ORDER BY column (or "attribute" with the attribute
 * name to sort by), the direction, the page size (0 = no limit) and the zero-based page.
 */
public class OrderLimitCause {

    public enum OrderType {
        ASC, DESC
    }

    private final String orderBy;
    private final OrderType orderType;
    private final int count;
    private final int page;
    private String attribute;

    public OrderLimitCause(String orderBy, OrderType orderType, int count, int page) {
        this.orderBy = orderBy;
        this.orderType = orderType == null ? OrderType.ASC : orderType;
        this.count = count;
        this.page = page;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getCount() {
        return count;
    }

    public boolean isAscendingSort() {
        return orderType == OrderType.ASC;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * " ORDER BY column ASC|DESC" on the given column; each column of a list ("name, id", as
     * SSIDStorage passes it) is sorted in the direction.
     */
    public String getSqlOrder(String column) {
        return " ORDER BY " + String.join(" " + orderType.name() + ",", column.split(",")) + " " + orderType.name();
    }

    public String getSqlOrder() {
        return getSqlOrder(orderBy);
    }

    /** "LIMIT offset,count", or empty when the page size is 0. */
    public String getSqlLimit() {
        return count > 0 ? "LIMIT " + (long) page * count + "," + count : "";
    }

    public String getSqlOrderLimit(String column) {
        return getSqlOrder(column) + " " + getSqlLimit();
    }

    public String getSqlOrderLimit() {
        return getSqlOrderLimit(orderBy);
    }

    @Override
    public String toString() {
        return getSqlOrderLimit();
    }
}
