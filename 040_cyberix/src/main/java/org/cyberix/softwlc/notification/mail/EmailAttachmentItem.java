/*
 * Represents a file attached to an email as a collection entry, with its name, type and size in
 * bytes. It is built either from a CreateFileItem or from JSON. Its JSON output also carries the
 * fixed CHUNK_SIZE under "chunkSize".
 */
package org.cyberix.softwlc.notification.mail;

import org.cyberix.softwlc.notification.CollectionItem;
import org.json.JSONObject;

public final class EmailAttachmentItem extends CollectionItem {
    /** File name. */
    private static final String FIELD_FILE_NAME = "fileName";
    /** File type. */
    private static final String FIELD_TYPE = "type";
    /** File size (in bytes). */
    private static final String FIELD_SIZE = "fileSize";

    private static final String CHUNK_SIZE_STR = "chunkSize";
    /** Chunk size. */
    public static final int CHUNK_SIZE = 256 * 1020;


    /** File name. */
    private String fileName;
    /** File type. */
    private String type;
    /** File size (in bytes). */
    private int fileSize;


    public EmailAttachmentItem(CreateFileItem attachment) {
        this.fileName = attachment.getFileName();
        this.type = attachment.getType();
        this.fileSize = attachment.getFileSize();
    }

    /**
     * Does not read "chunkSize", so a value written by toJson is dropped on the way back in, and
     * CHUNK_SIZE is always what gets written.
     */
    public EmailAttachmentItem(JSONObject json) {
        super(json);
        this.fileName = json.getString(FIELD_FILE_NAME);
        this.type = json.getString(FIELD_TYPE);
        this.fileSize = json.getInt(FIELD_SIZE);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        return json
                .put(FIELD_FILE_NAME, fileName)
                .put(FIELD_TYPE, type)
                .put(FIELD_SIZE, fileSize)
                .put(CHUNK_SIZE_STR, CHUNK_SIZE);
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

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
