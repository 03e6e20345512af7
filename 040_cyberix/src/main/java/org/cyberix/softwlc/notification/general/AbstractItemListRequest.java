package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Base for paged list requests: a filter plus limit and offset, read from and written to JSON.
 */
public abstract class AbstractItemListRequest<F extends ItemFilter, I>
        extends AbstractRequest<ItemListResponse<I>> {

    private static final String FILTER = "filter";
    private static final String LIMIT = "limit";
    private static final String OFFSET = "offset";

    private F filter;
    private int limit;
    private int offset;

    public AbstractItemListRequest() {
    }

    public AbstractItemListRequest(JSONObject json) {
        // The filter is built by the subclass through createFilter.
        filter = JsonUtils.decode(json, FILTER, this::createFilter);

        // Values read from JSON skip the setter checks: a missing or zero limit is stored as 0,
        // and negative values are kept as they are.
        limit = json.optInt(LIMIT);
        offset = json.optInt(OFFSET);
    }

    @Override
    public JSONObject toJson() {
        // limit and offset are always written, as 0 if never set.
        return super.toJson()
                .put(FILTER, JsonUtils.encode(filter))
                .put(LIMIT, limit)
                .put(OFFSET, offset);
    }

    protected abstract F createFilter(JSONObject json);

    /**
     * Выбирает экземпляр {@link ItemFilter}, который соответствует требованиям получаемых объектов.
     *
     * @return фильтр
     */
    public F getFilter() {
        return filter;
    }

    /**
     * Устанавливает значение {@link ItemFilter}, который соответствует требованиям получаемых объектов.
     *
     * @param filter информация о фильтрации
     * @return Данный объект. Удобно для использования в связке методов.
     */
    public AbstractItemListRequest setFilter(F filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Дает ограничение количества выдаваемых значений.
     *
     * @return если больше нуля, то указывает на максимальное количество запрошенного списка.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Устанавливает ограничение количества выдаваемых значений.
     *
     * @param limit указывает на максимальное количество запрошенного списка.
     * @return Данный объект. Удобно для использования в связке методов.
     */
    public AbstractItemListRequest setLimit(int limit) {
        // Zero is rejected along with negative values; a limit of 0 only happens when nothing was
        // set or it came from JSON.
        if (limit == 0 || limit < 0) {
            throw new IllegalArgumentException("Limit can have only positive value!");
        }
        this.limit = limit;
        return this;
    }

    /**
     * Указывает смещение среди возвращаемых результатов базового запроса. По умолчанию 0.
     *
     * @return Количество значений, которое следует пропустить в ответе.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Устанавливает смещение среди возвращаемых результатов базового запроса.
     *
     * @param offset указывает смещение среди возвращаемых результатов базового запроса
     * @return Данный объект. Удобно для использования в связке методов.
     */
    public AbstractItemListRequest setOffset(int offset) {
        // Zero is allowed here, unlike for limit.
        if (offset < 0) {
            throw new IllegalArgumentException("Offset can have only positive value!");
        }
        this.offset = offset;
        return this;
    }

}
