/*
 * Holds one numbered piece of a stored file as a collection entry: the id of the owning file, the
 * piece's data as a string, and its sequence number. It converts both ways with JSON under the
 * keys "files_id", "data" and "n", on top of whatever CollectionItem itself reads and writes.
 */
package org.cyberix.softwlc.notification.mail;

import org.cyberix.softwlc.notification.CollectionItem;
import org.json.JSONObject;

public class ChunksItem extends CollectionItem {
    /** Unique identifier of the file to which this part belongs. */
    private static final String FIELD_FILE_ID = "files_id";
    /** Sequential chunk number. */
    private static final String FIELD_INDEX = "n";
    /** Chunk data. */
    private static final String FIELD_DATA = "data";

    /** Unique identifier of the file to which this part belongs. */
    private String filesId;
    /** Chunk data. */
    private String data;
    /** Sequential chunk number. */
    private int index;

    public ChunksItem(String filesId, String data, int index){
        this.filesId = filesId;
        this.index = index;
        this.data = data;
    }

    /**
     * CollectionItem reads its own keys first. Then getString and getInt throw JSONException when
     * a key is missing or has the wrong type, so a partial record fails here.
     */
    public ChunksItem(JSONObject json) {
        super(json);
        this.filesId = json.getString(FIELD_FILE_ID);
        this.data = json.getString(FIELD_DATA);
        this.index = json.getInt(FIELD_INDEX);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        return json
                .put(FIELD_FILE_ID, filesId)
                .put(FIELD_INDEX, index)
                .put(FIELD_DATA, data);
    }

    public int getIndex() {
        return index;
    }

    public String getData() {
        return data;
    }

    public String getFilesId() {
        return filesId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setFilesId(String filesId) {
        this.filesId = filesId;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
