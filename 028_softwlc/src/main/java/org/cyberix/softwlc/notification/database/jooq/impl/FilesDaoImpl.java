/*
 * Stores e-mail attachments as one row in the files table, with the content split across
 * file_chunks rows keyed by file id and start offset. create returns the first field of the
 * inserted row, read back via returning(), and chunk rows point to their file through RESOURCE_ID.
 * Content is read either one chunk at a time by exact offset, or as a whole stream in which
 * ChunksInputStream consumes chunks in offset order.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;

import org.cyberix.softwlc.notification.database.ChunksInputStream;
import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.generated.tables.FileChunks;
import org.cyberix.softwlc.notification.generated.tables.Files;
import org.cyberix.softwlc.notification.generated.tables.records.FileChunksRecord;
import org.cyberix.softwlc.notification.generated.tables.records.FilesRecord;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.object.email.FileChunk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;

public class FilesDaoImpl implements FilesDao {

    /**
     * 255 × 1024 = 261,120 bytes. The value is written into every new files row, and getFile reads
     * the chunk size from the attachment rather than from this constant.
     */
    public static final int CHUNK_SIZE = 255 * 1024;

    private static final Files FILES = org.cyberix.softwlc.notification.generated.tables.Files.FILES;
    private static final FileChunks CHUNKS = org.cyberix.softwlc.notification.generated.tables.FileChunks.FILE_CHUNKS;

    private final DSLContext context;

    public FilesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public EmailAttachment get(int id) {
        Condition condition = FILES.ID.eq(id);
        // A missing id makes requireNonNull throw NullPointerException with this message, instead
        // of returning null.
        return Objects.requireNonNull(
                context.selectFrom(FILES).where(condition).fetchOne(record -> mapRecord(record)),
                "Requested file with id " + id + " does not exist");
    }

    @Override
    @NotNull
    public List<EmailAttachment> getAll(@NotNull List<Integer> ids) {
        // Ids with no row are simply absent from the result. No ORDER BY is added, so the result
        // order need not follow the order of the ids.
        return context.selectFrom(FILES)
                .where(FILES.ID.in(ids))
                .fetch(record -> mapRecord(record));
    }

    @Override
    public void writeChunk(@NotNull FileChunk chunkData) {
        // Each call inserts one chunk row; the caller supplies the file id and start offset.
        context.insertInto(CHUNKS)
                .set(CHUNKS.RESOURCE_ID, chunkData.getFileId())
                .set(CHUNKS.START_OFFSET, chunkData.getStartOffset())
                .set(CHUNKS.DATA, chunkData.getData())
                .execute();
    }

    @Override
    public int create(@NotNull EmailAttachment file) {
        return context.insertInto(FILES)
                .set(FILES.FILE_NAME, file.getFileName())
                .set(FILES.SIZE, file.getFileSize())
                .set(FILES.CHUNK_SIZE, CHUNK_SIZE)
                .set(FILES.MIME_TYPE, file.getType())
                .returning()
                .fetchOne().component1();
    }

    @Override
    @Nullable
    public FileChunk getChunk(int fileId, int offset) {
        // Returns null unless a chunk starts exactly at this offset. With 261,120-byte chunks,
        // offset 0 or 261120 can match, but offset 1000 inside the first chunk finds nothing.
        return context.selectFrom(CHUNKS)
                .where(CHUNKS.RESOURCE_ID.eq(fileId)
                        .and(CHUNKS.START_OFFSET.eq(offset)))
                .fetchOne(record -> mapRecord(record));
    }

    /**
     * The query sits inside a lambda, so it runs only when ChunksInputStream invokes it. The file
     * size and chunk size come from the attachment record.
     */
    @Override
    @NotNull
    public InputStream getFile(@NotNull EmailAttachment fileData) {
        // Integer.MIN_VALUE fetch size asks the MySQL driver to stream rows instead of buffering
        // the whole file. Chunks are ordered by start offset.
        return new ChunksInputStream(
                () -> context.select(CHUNKS.DATA).from(CHUNKS).where(CHUNKS.RESOURCE_ID.eq(fileData.getId()))
                        .orderBy(CHUNKS.START_OFFSET)
                        .fetchSize(Integer.MIN_VALUE).fetchLazy(),
                fileData.getFileSize(),
                fileData.getChunkSize()
        );
    }

    @Override
    public int delete(Instant before, int limit) {
        // Removes only rows from the files table that were created strictly before the given
        // instant; a limit of zero or below removes all of them.
        DeleteConditionStep<FilesRecord> deleteQuery = context
                .deleteFrom(FILES)
                .where(FILES.CREATED.lt(DaoUtils.instantToDate(before)));
        if (limit > 0)
            return deleteQuery.limit(limit).execute();
        else
            return deleteQuery.execute();
    }

    @Override
    public void optimizeTable() {
        String sqlOptimizeFiles = String.format("optimize table %s", FILES.getName());
        String sqlOptimizeFileChunks = String.format("optimize table %s", CHUNKS.getName());
        // Optimizes the file table first and then the chunk table, as two separate statements.
        context.execute(sqlOptimizeFiles);
        context.execute(sqlOptimizeFileChunks);
    }

    /**
     * CREATED is converted with the system default zone, the same way DaoUtils.dateToInstant does
     * elsewhere.
     */
    private static EmailAttachment mapRecord(FilesRecord record) {
        return new EmailAttachment(
                record.getId(),
                record.getFileName(),
                record.getMimeType(),
                record.getSize(),
                record.getCreated().atZone(ZoneId.systemDefault()).toInstant(),
                record.getChunkSize()
        );
    }

    private static FileChunk mapRecord(FileChunksRecord record) {
        return new FileChunk(record.getResourceId(), record.getStartOffset(), record.getData());
    }

}
