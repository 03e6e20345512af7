/*
 * Asks for a new file to be created from a CreateFileItem and expects an IdResponse back. The
 * request carries nothing but that item, so its JSON and its getters all go straight to it.
 */
package org.cyberix.softwlc.notification.mail;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.json.JSONObject;

public class CreateFileRequest extends AbstractRequest<IdResponse> {

    /** Information about the attachment. */
    private CreateFileItem attachment;

    /**
     * The description's keys sit directly in the request, as an EmailAttachment writes them; a
     * missing key throws JSONException.
     */
    public CreateFileRequest(JSONObject json) {
        this.attachment = new CreateFileItem(json);
    }

    public CreateFileRequest(CreateFileItem attachment){
        this.attachment = attachment;
    }

    @Override
    public IdResponse createResponse(JSONObject jsonObject) {
        return new IdResponse(jsonObject);
    }

    public CreateFileItem getAttachment() {
        return attachment;
    }

    public void setAttachment(CreateFileItem attachment) {
        this.attachment = attachment;
    }

    /**
     * These delegating getters throw NullPointerException if setAttachment was given null.
     */
    public String getFileName() {
        return attachment.getFileName();
    }

    public String getType() {
        return attachment.getType();
    }

    public int getFileSize() {
        return attachment.getFileSize();
    }

    /**
     * Does not call super.toJson(), so the output holds only the item's three keys, which is the
     * shape the JSON constructor reads back.
     */
    @Override
    public JSONObject toJson() {
        return attachment.toJson();
    }
}
