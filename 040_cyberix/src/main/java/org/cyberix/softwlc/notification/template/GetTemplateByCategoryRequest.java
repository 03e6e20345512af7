/*
 * Request that asks for templates of one TemplateCategory. It writes the category by its enum
 * name, which the JSON constructor reads back with getEnum, and it decodes the reply as a
 * GetTemplateResponse.
 */
package org.cyberix.softwlc.notification.template;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.json.JSONObject;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@Accessors(chain = true)
public class GetTemplateByCategoryRequest extends AbstractRequest<GetTemplateResponse> {
    public static final String CATEGORY = "category";

    private TemplateCategory category;

    /**
     * A missing or unknown category throws JSONException.
     */
    public GetTemplateByCategoryRequest(JSONObject json) {
        // The key must hold the exact constant name that toJson writes, because getEnum matches by
        // name.
        this.category = json.getEnum(TemplateCategory.class, CATEGORY);
    }

    public GetTemplateByCategoryRequest(TemplateCategory category) {
        this.category = category;
    }

    @Override
    public JSONObject toJson() {
        // The category must be set before encoding, since name() is called on it; the keys from
        // the parent request come first.
        return super.toJson()
                .put(CATEGORY, category.name());
    }

    @Override
    public GetTemplateResponse createResponse(JSONObject jsonObject) {
        return new GetTemplateResponse(jsonObject);
    }
}
