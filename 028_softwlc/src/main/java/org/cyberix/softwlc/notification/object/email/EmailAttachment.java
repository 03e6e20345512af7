/*
 * Describes a file attached to an email. Name, type and size are fixed when the object is built.
 * Id, creation time and chunk size can be set later through setters that return this.
 */
package org.cyberix.softwlc.notification.object.email;

import java.time.Instant;

/**
 * Класс, представляющий файл вложение в письме
 */

public class EmailAttachment {
    private int id;

    private final String fileName;
    private final String type;
    private final long fileSize;
    private Instant timeCreated;
    private int chunkSize;

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getType() {
        return type;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Instant getTimeCreated() {
        return timeCreated;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Returns this so calls chain, e.g. new EmailAttachment(name, type,
     * 2048).setId(7).setChunkSize(512).
     */
    public EmailAttachment setId(int id) {
        this.id = id;
        return this;
    }

    public EmailAttachment setTimeCreated(Instant timeCreated) {
        this.timeCreated = timeCreated;
        return this;
    }

    public EmailAttachment setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    /**
     * Leaves id and chunkSize at 0 and timeCreated null until the setters are called.
     */
    public EmailAttachment(String fileName, String type, long fileSize) {
        this.fileName = fileName;
        this.type = type;
        this.fileSize = fileSize;
    }

    /**
     * Fills every field at once, including those the short constructor leaves unset.
     */
    public EmailAttachment(int id, String fileName, String type, long fileSize, Instant timeCreated, int chunkSize) {
        this.id = id;
        this.fileName = fileName;
        this.type = type;
        this.fileSize = fileSize;
        this.timeCreated = timeCreated;
        this.chunkSize = chunkSize;
    }
}
