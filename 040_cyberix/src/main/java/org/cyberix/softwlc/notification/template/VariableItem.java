/*
 * Template variable held as a JSON pair of name and defaultValue. It is read with
 * JsonUtils.getStringOrNull and written with JSONObject.put; Lombok adds a no-argument constructor
 * and chained setters.
 */
package org.cyberix.softwlc.notification.template;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * A variable of a template and the value used when none is given.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class VariableItem implements Message {
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DEFAULT_VALUE = "defaultValue";

    private String name;
    private String defaultValue;

    public VariableItem(JSONObject json) {
        this.name = JsonUtils.getStringOrNull(json, FIELD_NAME);
        this.defaultValue = JsonUtils.getStringOrNull(json, FIELD_DEFAULT_VALUE);
    }

    @Override
    public JSONObject toJson() {
        // JSONObject.put with a null value removes the key. A variable without a default is
        // therefore written with no defaultValue key at all.
        return new JSONObject()
                .put(FIELD_NAME, name)
                .put(FIELD_DEFAULT_VALUE, defaultValue);
    }
}
