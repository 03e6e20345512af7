package org.cyberix.softwlc.notification.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response containing a list of items.
 *
 * @param <I> type of items
 */
public final class ItemListResponse<I> extends AbstractResponse {

    public static final String TOTAL = "total";
    public static final String ITEMS = "items";

    private final long total;
    private final List<I> items;

    /**
     * Creates an instance.
     *
     * @param total total amount of items
     * @param items items
     */
    public ItemListResponse(long total, List<I> items) {
        this.total = total;
        // The list is stored as given, without a defensive copy, and may be mutated by the caller.
        this.items = items;
    }

    /**
     * Constructor.
     *
     * @param json        instance in json format
     * @param itemFactory item factory
     */
    public ItemListResponse(JSONObject json, Function<JSONObject, I> itemFactory) {
        // "total" is read separately from the items, so it may exceed items.size(), as with a
        // paged result.
        total = json.getLong(TOTAL);

        items = new ArrayList<>();
        JSONArray jsonArray = json.getJSONArray(ITEMS);
        // Each element must be a JSON object, or the cast throws ClassCastException.
        for (Object o : jsonArray) {
            JSONObject jsonObject = (JSONObject) o;
            items.add(itemFactory.apply(jsonObject));
        }
    }

    public long getTotal() {
        return total;
    }

    public List<I> getItems() {
        return items;
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(TOTAL, total)
                .put(ITEMS, JsonUtils.encodeArray(items));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + "total=" + total + ", "
                + "items=" + items
                + '}';
    }

}
