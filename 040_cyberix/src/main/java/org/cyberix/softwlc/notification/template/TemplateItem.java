/*
 * Holds one template with its id, category, language, text and variable list, and converts it to
 * and from a JSON object under the FIELD_ keys. Category is written as the enum name and language
 * as its tag, and each is read back through the matching lookup, so both survive a round trip.
 */
package org.cyberix.softwlc.notification.template;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TemplateItem implements Message {
    public static final String FIELD_TEMPLATE_ID = "templateId";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_LANGUAGE = "language";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_VARIABLES = "variables";

    private Integer templateId;
    private TemplateCategory category;
    private TemplateLanguage language;
    private String text;

    /**
     * The list starts empty rather than null, so an item made by the no-arg constructor already
     * has a usable list.
     */
    private List<VariableItem> variables = new ArrayList<>();

    public TemplateItem(JSONObject json) {
        // getInt and getJSONArray throw JSONException when templateId or variables are missing.
        this.templateId = json.getInt(FIELD_TEMPLATE_ID);
        // valueOf needs an exact constant name: a null name throws NullPointerException and an
        // unknown one throws IllegalArgumentException.
        this.category = TemplateCategory.valueOf(JsonUtils.getStringOrNull(json, FIELD_CATEGORY));
        // Unlike category, an unknown or null language falls back to RUSSIAN instead of failing.
        this.language = TemplateLanguage.getByTag(JsonUtils.getStringOrNull(json, FIELD_LANGUAGE));
        this.text = JsonUtils.getStringOrNull(json, FIELD_TEXT);
        // Each array element is cast to JSONObject and wrapped in a VariableItem.
        this.variables = JsonUtils.decodeArray(json.getJSONArray(FIELD_VARIABLES), elem -> new VariableItem((JSONObject) elem));
    }

    @Override
    public JSONObject toJson() {
        // category and language must be set before encoding, since their name and tag are read
        // directly.
        return new JSONObject()
                .put(FIELD_TEMPLATE_ID, templateId)
                .put(FIELD_CATEGORY, category.name())
                .put(FIELD_LANGUAGE, language.getTag())
                .put(FIELD_TEXT, text)
                .put(FIELD_VARIABLES, JsonUtils.encodeArray(variables));
    }
}
