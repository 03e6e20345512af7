/*
 * Checks that EmailWithAttachmentHelper uploads a large attachment completely. An NgwClient
 * subclass answers every request with IdResponse(1) and records each WriteFileRequest. The test
 * then checks the number of writes and the total of their decoded bytes.
 */
package org.cyberix.softwlc.notification.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.cyberix.softwlc.notification.EmailAttachment;
import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;
import org.junit.jupiter.api.Test;

class EmailWithAttachmentHelperTest {

    @Test
    void attachmentPastSixteenMebibytesIsWrittenWhole() throws Exception {
        // 65 blocks of 255 KiB and one byte more: 66 blocks.
        byte[] data = new byte[65 * 255 * 1024 + 1];
        List<WriteFileRequest> writes = new ArrayList<>();
        // Overriding sendSyncRequest means every request gets a reply without a gateway. Because
        // any request, not only a write, gets id 1, the create and send steps also see an id.
        NgwClient client = new NgwClient("127.0.0.1", 1, "test") {
            @Override
            @SuppressWarnings("unchecked")
            public <RQ extends Request<RS>, RS extends Response> RS sendSyncRequest(RQ request) {
                if (request instanceof WriteFileRequest) {
                    writes.add((WriteFileRequest) request);
                }
                return (RS) new IdResponse(1);
            }
        };
        new EmailWithAttachmentHelper(client).sendEmailWithAttachment(List.of("a@b.ru"), "Report", "See attached",
                List.of(new EmailAttachment("report.bin", "application/octet-stream", data, data.length)));
        client.close();

        // With 255 KiB blocks, 65 are full and the last one carries the single extra byte. The
        // decoded Base64 totals must add up to the input length, so no byte is lost or repeated.
        assertEquals(66, writes.size());
        assertEquals(data.length, writes.stream().mapToInt(write -> Base64.getDecoder().decode(write.getData()).length).sum());
    }
}
