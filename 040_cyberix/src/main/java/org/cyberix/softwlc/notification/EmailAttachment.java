package org.cyberix.softwlc.notification;

import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.mail.CreateFileItem;
import org.json.JSONObject;

/**
 * A file to attach to an e-mail. Its JSON describes the file only, in the form a createFile
 * request reads; the data itself is uploaded afterwards in chunks.
 */
public class EmailAttachment implements Message {

    private final String fileName;
    private final String type;
    private final byte[] data;
    private final int fileSize;

    public EmailAttachment(String fileName, String type, byte[] data, int fileSize) {
        this.fileName = fileName;
        this.type = type;
        this.data = data;
        this.fileSize = fileSize;
    }

    @Override
    public JSONObject toJson() {
        return new CreateFileItem(fileName, type, fileSize).toJson();
    }

    public String getFileName() {
        return fileName;
    }

    public String getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getFileSize() {
        return fileSize;
    }
}
