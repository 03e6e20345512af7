/*
 * Records a new file's name, type and size through the files DAO and returns the id that the DAO
 * assigns.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.cyberix.softwlc.notification.mail.CreateFileRequest;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

@AsyncHandler(request = "createFile")
public class CreateFileHandler extends SyncRequestHandler<CreateFileRequest, IdResponse> {

    private final FilesDao filesDao;

    public CreateFileHandler(@NotNull NgwDatabase database) {
        // The DAO is taken from the database once, at construction, and reused for every request.
        filesDao = database.getFilesDao();
    }

    @Override
    protected IdResponse process(RequestContext<CreateFileRequest, ?> context) {
        CreateFileRequest request = context.getRequest();
        // The id from create is returned unchanged in the IdResponse.
        int fileId = filesDao.create(new EmailAttachment(request.getFileName(), request.getType(),
                request.getFileSize()));
        return new IdResponse(fileId);
    }

    @Override
    public CreateFileRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new CreateFileRequest(jsonObject);
    }
}
