/*
 * Stores one chunk of a file sent as text. It encodes the request data as UTF-8 bytes, wraps them
 * with the file id and the request's number in a FileChunk, and writes it through FilesDao.
 * FilesDao is the same store the email-with-attachments handler reads attachments from.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.nio.charset.StandardCharsets;

import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.VoidResponse;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;
import org.cyberix.softwlc.notification.object.email.FileChunk;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Обработчик записи файла
 */
@AsyncHandler(request = "writeFile")
public class WriteFileHandler extends SyncRequestHandler<WriteFileRequest, VoidResponse> {

    private final FilesDao filesDao;


    public WriteFileHandler(@NotNull final NgwDatabase database) {
        this.filesDao = database.getFilesDao();
    }

    @Override
    protected VoidResponse process(final RequestContext<WriteFileRequest, ?> context) {
        final WriteFileRequest request = context.getRequest();
        // Byte length can exceed character count; for example, "é" becomes 2 bytes. A null data
        // string throws here and is reported as FAILED.
        final byte[] data = request.getData().getBytes(StandardCharsets.UTF_8);
        final int fileId = request.getFileId();
        // The request number is passed as the FileChunk's position value without range checks.
        final int chunkOffset = request.getNumber();

        final FileChunk chunk = new FileChunk(fileId, chunkOffset, data);
        // Each call writes one chunk; assembling the whole file is left to FilesDao.
        filesDao.writeChunk(chunk);

        return new VoidResponse();
    }

    @Override
    public WriteFileRequest getInstanceOfRequest(JSONObject request) {
        return new WriteFileRequest(request);
    }
}
