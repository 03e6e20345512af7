/*
 * Describes a file to be created by its name, type and size in bytes, and reads and writes these
 * as a flat JSON object under "fileName", "type" and "fileSize". CreateFileRequest uses it as its
 * whole payload, and EmailAttachmentItem copies its three values.
 */
package org.cyberix.softwlc.notification.mail;

import org.cyberix.softwlc.notification.api.Message;
import org.json.JSONObject;

public class CreateFileItem implements Message {
    /** File name. */
    private static final String FIELD_FILE_NAME = "fileName";
    /** File type. */
    private static final String FIELD_TYPE = "type";
    /** File size (in bytes). */
    private static final String FIELD_SIZE = "fileSize";

    /** File name. */
    private String fileName;
    /** File type. */
    private String type;
    /** File size (in bytes). */
    private int fileSize;

    public CreateFileItem(String fileName, String type, int size) {
        this.fileName = fileName;
        this.type = type;
        this.fileSize = size;
    }

    /**
     * If any of the three keys is missing, or the size is not numeric, org.json throws
     * JSONException.
     */
    public CreateFileItem(JSONObject json) {
        this.fileName = json.getString(FIELD_FILE_NAME);
        this.type = json.getString(FIELD_TYPE);
        this.fileSize = json.getInt(FIELD_SIZE);
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put(FIELD_FILE_NAME, fileName)
                .put(FIELD_TYPE, type)
                .put(FIELD_SIZE, fileSize);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The size is an int, so it can be at most Integer.MAX_VALUE bytes, about 2 GiB.
     */
    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
