/*
 * Immutable, serializable holder for one event_result row. It keeps its id, the id of the event it
 * belongs to, the output text, and the attachment filename, MIME type, subject and body. Fields
 * are fixed by the constructors and exposed only through getters, and equality is object identity
 * because equals and hashCode are not overridden.
 */
package org.cyberix.softwlc.generated.tables.pojos;

import java.io.Serializable;

public class EventResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final Integer eventId;
    private final String  output;
    private final String  attachmentFilename;
    private final String  mimeType;
    private final String  subject;
    private final String  body;

    /**
     * Field-by-field copy of value, where a null argument throws NullPointerException; since every
     * field is an Integer or a String, the copy shares nothing mutable with the original.
     */
    public EventResult(EventResult value) {
        this.id = value.id;
        this.eventId = value.eventId;
        this.output = value.output;
        this.attachmentFilename = value.attachmentFilename;
        this.mimeType = value.mimeType;
        this.subject = value.subject;
        this.body = value.body;
    }

    /**
     * Takes values in the table's column order; no argument is checked, so any may be null.
     */
    public EventResult(
        Integer id,
        Integer eventId,
        String  output,
        String  attachmentFilename,
        String  mimeType,
        String  subject,
        String  body
    ) {
        this.id = id;
        this.eventId = eventId;
        this.output = output;
        this.attachmentFilename = attachmentFilename;
        this.mimeType = mimeType;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Getter for <code>event_result.id</code>.
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * Getter for <code>event_result.event_id</code>.
     */
    public Integer getEventId() {
        return this.eventId;
    }

    /**
     * Getter for <code>event_result.output</code>.
     */
    public String getOutput() {
        return this.output;
    }

    /**
     * Getter for <code>event_result.attachment_filename</code>.
     */
    public String getAttachmentFilename() {
        return this.attachmentFilename;
    }

    /**
     * Getter for <code>event_result.mime_type</code>.
     */
    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Getter for <code>event_result.subject</code>.
     */
    public String getSubject() {
        return this.subject;
    }

    /**
     * Getter for <code>event_result.body</code>.
     */
    public String getBody() {
        return this.body;
    }

    @Override
    public String toString() {
        // Joins the seven fields with commas in column order; a result with id 3, event id 9 and
        // only output done set prints EventResult (3, 9, done, null, null, null, null).
        StringBuilder sb = new StringBuilder("EventResult (");

        sb.append(id);
        sb.append(", ").append(eventId);
        sb.append(", ").append(output);
        sb.append(", ").append(attachmentFilename);
        sb.append(", ").append(mimeType);
        sb.append(", ").append(subject);
        sb.append(", ").append(body);

        sb.append(")");
        return sb.toString();
    }
}
