/*
 * Stores a file record on request. The file name, type and size from the request become an
 * EmailAttachment, the files DAO creates it, and the id it returns is sent back in an IdResponse.
 * The DAO is taken from the database once, in the constructor, and reused for every request.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.cyberix.softwlc.notification.mail.CreateFileRequest;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик запроса создания файла.
 */
public class CreateFileHandler extends SyncRequestHandler<CreateFileRequest, IdResponse> {
    private final FilesDao filesDao;

    /**
     * Создает экземпляр обработчика запроса на создание файла
     *
     * @param database подключение к БД
     */
    public CreateFileHandler(@NotNull NgwDatabase database) {
        this.filesDao = database.getFilesDao();
    }

    @Override
    protected IdResponse process(RequestContext<CreateFileRequest, ?> context) {
        CreateFileRequest request = context.getRequest();
        // Only these three request values are stored; no file content passes through this handler.
        int fileId = filesDao.create(new EmailAttachment(
                request.getFileName(), request.getType(), request.getFileSize()));
        return new IdResponse(fileId);
    }
}
