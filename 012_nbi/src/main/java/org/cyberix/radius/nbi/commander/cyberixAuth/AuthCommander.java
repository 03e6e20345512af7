/*
 * Base for handlers that read the auth service. It holds the injected AuthServiceStorage and turns
 * the request's sorting and paging parameters into an OrderLimitCause. Bad values raise a
 * localized CyberixException instead of being corrected.
 */
package org.cyberix.radius.nbi.commander.cyberixAuth;

import java.util.Arrays;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.storage.auth.AuthServiceStorage;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the commanders that read the users, roles and attributes of the auth service.
 */
public abstract class AuthCommander<T extends IResponse> extends SimpleCommander<T> {
    /**
     * Field-injected, so it is null until Spring has built the bean.
     */
    @Autowired
    protected AuthServiceStorage authServiceStorage;

    /**
     * Sorting and paging of the request (ORDER_BY, ORDER_TYPE, COUNT, zero-based PAGE): the list is
     * sorted by name, the only column allowed (ORDER_BY empty or "name").
     */
    protected static OrderLimitCause getOrderLimit(INbiRequest request, String nameColumn) throws CyberixException {
        String orderBy = request.getStringParam(NbiRequestKey.ORDER_BY, null);
        // Blank or absent means the default, and "name" or the storage column name are accepted in
        // any case; for example "NAME" passes, while "created" fails with
        // INCORRECT_ORDER_BY_VALUE.
        if (orderBy != null && !orderBy.isBlank() && !"name".equalsIgnoreCase(orderBy) && !nameColumn.equalsIgnoreCase(orderBy)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_ORDER_BY_VALUE, orderBy);
        }
        String orderType = request.getStringParam(NbiRequestKey.ORDER_TYPE, null);
        // Matched against the OrderType constants ignoring case; an unknown or missing value gives
        // null instead of an error.
        OrderLimitCause.OrderType type = Arrays.stream(OrderLimitCause.OrderType.values())
                .filter(t -> t.name().equalsIgnoreCase(orderType)).findFirst().orElse(null);
        Integer count = request.getParam(NbiRequestKey.COUNT);
        Integer page = request.getParam(NbiRequestKey.PAGE);
        // Negative values are rejected; zero stays allowed.
        if (count != null && count < 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_COUNT_VALUE, count);
        }
        if (page != null && page < 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_PAGE_VALUE, page);
        }
        // Absent COUNT and PAGE both become 0. PAGE counts from zero, so count 20 with page 2 asks
        // for rows 40 to 59; what a count of 0 means is left to the storage.
        return new OrderLimitCause(nameColumn, type, count == null ? 0 : count, page == null ? 0 : page);
    }
}
