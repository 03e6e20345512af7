/*
 * Sends an email with attachments through an NgwClient. For each attachment it first creates an
 * empty remote file from its name, type and size. It then uploads the bytes, Base64-encoded, in
 * numbered blocks of at most CHUNK_SIZE bytes. Finally it sends one email request that names the
 * collected file ids. Every call is synchronous, so each upload waits for the server's reply
 * before the next one starts, and an NgwException from any call stops the method before the email
 * is sent.
 */
package org.cyberix.softwlc.notification.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.EmailAttachment;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.cyberix.softwlc.notification.mail.CreateFileItem;
import org.cyberix.softwlc.notification.mail.CreateFileRequest;
import org.cyberix.softwlc.notification.mail.SendEmailWithAttachmentRequest;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;

public class EmailWithAttachmentHelper {

    private NgwClient ngwClient;

    /**
     * Raw bytes per block (261120), counted before Base64 encoding.
     */
    private static final int CHUNK_SIZE = 255 * 1024;

    public EmailWithAttachmentHelper(@Nonnull NgwClient client) {
        this.ngwClient = client;
    }

    public NgwClient getNgwClient() {
        return ngwClient;
    }

    public void setNgwClient(NgwClient ngwClient) {
        this.ngwClient = ngwClient;
    }

    public void sendEmailWithAttachment(List<String> address, String subject,
                                        String body,
                                        List<EmailAttachment> attachments) throws NgwException {

        List<Integer> attachmentIds = new ArrayList<>();
        for (EmailAttachment attachment : attachments) {

            // The file is created without data; the id in the reply is the target of every
            // following write and is what the email request refers to.
            CreateFileItem attachWithEmptyData =
                    new CreateFileItem(attachment.getFileName(), attachment.getType(),
                            attachment.getFileSize());
            CreateFileRequest createFileRequest = new CreateFileRequest(attachWithEmptyData);
            IdResponse idResponse = ngwClient.sendSyncRequest(createFileRequest);
            attachmentIds.add(idResponse.getId());

            byte[] bytes = attachment.getData();
            // Rounds up, so 600 KiB gives 3 blocks (255 + 255 + 90). An empty attachment still
            // gets one, empty, block.
            int blockCount = Math.max(1,
                    bytes.length / CHUNK_SIZE + (bytes.length % CHUNK_SIZE == 0 ? 0 : 1));

            // Sends every block except the last, with zero-based indexes 0 to blockCount - 2; a
            // single-block attachment skips this loop.
            for (int i = 1; i < blockCount; i++) {
                // Block i starts at (i - 1) full blocks in, so i = 2 reads from byte 261120.
                int idx = (i - 1) * CHUNK_SIZE;
                byte[] range = Arrays.copyOfRange(bytes, idx,
                        idx + CHUNK_SIZE);
                String data = Base64.getEncoder().encodeToString(range);
                WriteFileRequest writeFileRequest =
                        new WriteFileRequest(idResponse.getId(), data, i-1);
                ngwClient.sendSyncRequest(writeFileRequest);
            }

            // The last block ends at bytes.length in both branches. For 600 KiB (614400 bytes),
            // the remainder 92160 plus two full blocks of 261120 gives 614400. An exact multiple
            // leaves a full last block.
            int end;
            if (bytes.length % CHUNK_SIZE == 0) {
                end = bytes.length;
            } else {
                end = (bytes.length % CHUNK_SIZE) + (CHUNK_SIZE * (blockCount - 1));
            }
            // For an empty attachment this copies the range 0 to 0, so one empty block with index
            // 0 is still written.
            byte[] range = Arrays.copyOfRange(bytes, (blockCount - 1) * CHUNK_SIZE,
                    end);
            String data = Base64.getEncoder().encodeToString(range);
            WriteFileRequest writeFileRequest =
                    new WriteFileRequest(idResponse.getId(), data, blockCount - 1);
            ngwClient.sendSyncRequest(writeFileRequest);
        }
        // The ids are in attachment order, and all files are fully written before this request is
        // sent.
        SendEmailWithAttachmentRequest sendEmailWithAttachmentRequest =
                new SendEmailWithAttachmentRequest(address, subject, body, attachmentIds);
        ngwClient.sendSyncRequest(sendEmailWithAttachmentRequest);
    }
}
