/*
 * Requests one template by its numeric id. It serializes as the parent's JSON plus an "id" field,
 * and the reply becomes a GetTemplateResponse.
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
public class GetTemplateByIdRequest extends AbstractRequest<GetTemplateResponse> {
    public static final String ID = "id";

    private int id;

    /**
     * getInt throws JSONException when "id" is missing or not numeric.
     */
    public GetTemplateByIdRequest(JSONObject json) {
        this.id = json.getInt(ID);
    }

    public GetTemplateByIdRequest(int id) {
        this.id = id;
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(ID, id);
    }

    /**
     * Turns the raw JSON reply into the typed response this request declares.
     */
    @Override
    public GetTemplateResponse createResponse(JSONObject jsonObject) {
        return new GetTemplateResponse(jsonObject);
    }

    @Override
    public String getNgwRequestCommand() {
        return "getTemplateById";
    }
}
