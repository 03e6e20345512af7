/*
 * Stores one piece of a file: the request's text data is encoded and written as a chunk of the
 * given file id at the given position.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.nio.charset.StandardCharsets;

import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.VoidResponse;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;
import org.cyberix.softwlc.notification.object.email.FileChunk;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.jetbrains.annotations.NotNull;

/** Write file data chunk into database for storage. */
public class WriteFileHandler extends SyncRequestHandler<WriteFileRequest, VoidResponse> {

  private final FilesDao filesDao;

  public WriteFileHandler(@NotNull NgwDatabase database) {
    this.filesDao = database.getFilesDao();
  }

  @Override
  protected VoidResponse process(RequestContext<WriteFileRequest, ?> context) {
    WriteFileRequest request = context.getRequest();

    // The UTF-8 byte count can exceed the character count: "abc" gives 3 bytes, while "é" gives 2.
    byte[] data = request.getData().getBytes(StandardCharsets.UTF_8);
    int fileId = request.getFileId();
    // The request number is stored unchanged as the chunk's offset value.
    int chunkOffset = request.getNumber();

    FileChunk chunk = new FileChunk(fileId, chunkOffset, data);
    filesDao.writeChunk(chunk);

    return new VoidResponse();
  }
}
