package org.cyberix.softwlc.notification.service.mail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

import javax.activation.DataSource;

import org.cyberix.softwlc.notification.object.email.EmailAttachment;

/**
 * Class designed to implement lazy download the contents of the attachment at the time of
 * filling the body parts.
 * It's required because the contents of the attachment may not fit in memory in some cases.
 */
public class InputStreamDataSource implements DataSource {

    private final String contentType;
    private final Function<EmailAttachment, InputStream> streamCreator;
    private final EmailAttachment attachmentData;

    /**
     * Creates an instance based on incoming parameters.
     * @param streamCreator create input stream by attachment data
     * @param attachmentData object that contains information about attachment
     *                       (name, type, as well as some solution-specific information)
     *                       for an e-mail message
     * @param contentType mime-type of content
     */
    public InputStreamDataSource(Function<EmailAttachment, InputStream> streamCreator,
                                 EmailAttachment attachmentData,
                                 String contentType) {
        this.streamCreator = streamCreator;
        this.contentType = contentType;
        this.attachmentData = attachmentData;
    }

    @Override
    public InputStream getInputStream() {
        return streamCreator.apply(attachmentData);
    }

    /**
     * @return always null
     */
    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    /**
     * @return always null
     */
    @Override
    public String getName() {
        return null;
    }
}
