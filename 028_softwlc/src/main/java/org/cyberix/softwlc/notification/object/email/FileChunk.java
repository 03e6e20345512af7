/*
 * Holds one piece of a file's bytes together with the file id and the position where the piece
 * starts.
 */
package org.cyberix.softwlc.notification.object.email;

/**
 * Часть данного из файла (для разбиения файла по частям)
 */

public class FileChunk {
    private final int fileId;
    private final int startOffset;
    private final byte[] data;

    public int getFileId() {
        return fileId;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Returns the stored array itself, so changes a caller makes show in this chunk.
     */
    public byte[] getData() {
        return data;
    }

    public FileChunk(int fileId, int startOffset, byte[] data) {
        this.fileId = fileId;
        this.startOffset = startOffset;
        this.data = data;
    }
}
