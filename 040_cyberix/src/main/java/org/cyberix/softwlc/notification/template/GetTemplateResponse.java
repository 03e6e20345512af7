/*
 * Reply listing TemplateItem entries under the "templates" key. Each array element is decoded
 * through the TemplateItem JSON constructor, and toJson writes the list back with
 * JsonUtils.encodeArray.
 */
package org.cyberix.softwlc.notification.template;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Templates found by a template request; empty when none matched.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GetTemplateResponse extends AbstractResponse {
    public static final String TEMPLATES = "templates";

    private final List<TemplateItem> templates;

    public GetTemplateResponse(List<TemplateItem> templates) {
        this.templates = templates;
    }

    public GetTemplateResponse(JSONObject json) {
        // optJSONArray gives null when the key is absent. Every element is cast to JSONObject, so
        // a non-object element throws ClassCastException.
        this.templates = JsonUtils.decodeArray(json.optJSONArray(TEMPLATES), elem -> new TemplateItem((JSONObject) elem));
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(TEMPLATES, JsonUtils.encodeArray(templates));
    }
}
