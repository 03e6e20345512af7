/*
 * Carries one numbered piece of a file's data, addressed by an integer file id, and expects no
 * data back. Its JSON keys are "fileId", "data" and "number", which differ from ChunksItem's
 * "files_id" and "n". The id here is an int, where ChunksItem holds a String.
 */
package org.cyberix.softwlc.notification.mail;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.general.VoidResponse;
import org.json.JSONObject;

public class WriteFileRequest extends AbstractRequest<VoidResponse> {
    /** Unique identifier of the file to which this part belongs. */
    private static final String FILE_ID = "fileId";
    /** Chunk data. */
    private static final String FILE_DATA = "data";
    /** Sequential part number. */
    private static final String NUMBER = "number";

    /** Unique identifier of the file. */
    private int fileId;
    /** The data contained in the chunk. */
    private String data;
    /** Sequential part number. */
    private int number;

    public WriteFileRequest(int fileId, String data, int number) {
        this.fileId = fileId;
        this.data = data;
        this.number = number;
    }

    /**
     * Each key is required: a missing key, or a non-integer id or number, throws JSONException.
     */
    public WriteFileRequest(JSONObject jsonObject) {
        this.fileId = jsonObject.getInt(FILE_ID);
        this.data = jsonObject.getString(FILE_DATA);
        this.number = jsonObject.getInt(NUMBER);
    }

    /**
     * Adds the three keys on top of whatever AbstractRequest writes.
     */
    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(FILE_ID, fileId)
                .put(FILE_DATA, data)
                .put(NUMBER, number);
    }

    /**
     * The reply's JSON is ignored, and every call returns a new VoidResponse.
     */
    @Override
    public VoidResponse createResponse(JSONObject jsonObject) {
        return new VoidResponse();
    }


    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
