/*
 * Contract for attachment storage: file metadata by id or id list, content written chunk by chunk
 * after create, read back per chunk or as one stream, and age-based cleanup through Cleanable.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.io.InputStream;
import java.util.List;

import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.object.email.FileChunk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FilesDao extends Cleanable {
    @NotNull
    EmailAttachment get(int id);

    @NotNull
    List<EmailAttachment> getAll(@NotNull List<Integer> ids);

    void writeChunk(@NotNull FileChunk chunk);

    int create(@NotNull EmailAttachment file);

    @Nullable
    FileChunk getChunk(int id, int offset);

    @NotNull
    InputStream getFile(@NotNull EmailAttachment file);
}
