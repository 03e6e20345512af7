/*
 * Stores email attachments as one metadata row in FILES plus data rows in FILE_CHUNKS keyed by
 * file id and start offset. A writer calls create first to get the file id, then writeChunk for
 * each piece. Reads fetch metadata by id, a single chunk by exact offset, or the whole content as
 * a stream that joins chunks in offset order. delete removes metadata and chunks together in one
 * transaction.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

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
import org.jooq.Record1;
import org.jooq.impl.DSL;

public class FilesDaoImpl implements FilesDao {
    /**
     * Equals 255 * 1024 bytes. create saves it with each file row, and getFile reads the chunk
     * size back from the file, so files keep the size they were written with.
     */
    public static final int CHUNK_SIZE = 261120;
    private static final Files FILES = Files.FILES;
    private static final FileChunks CHUNKS = FileChunks.FILE_CHUNKS;
    private final DSLContext context;

    public FilesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public EmailAttachment get(int id) {
        final Condition condition = FILES.ID.eq(id);
        // Throws NullPointerException with the id in its message when no row matches, instead of
        // returning null.
        return Objects.requireNonNull(context.selectFrom(FILES)
                .where(condition)
                .fetchOne(record -> mapRecord(record)), "Requested file with id " + id + " does not exist");
    }

    @Override
    @NotNull
    public List<EmailAttachment> getAll(@NotNull List<Integer> ids) {
        // Ids with no row are dropped; the result is in database order, not the order of ids.
        return context.selectFrom(FILES)
                .where(FILES.ID.in(ids))
                .fetch(record -> mapRecord(record));
    }

    @Override
    public void writeChunk(@NotNull FileChunk chunk) {
        context.insertInto(CHUNKS)
                .set(CHUNKS.RESOURCE_ID, chunk.getFileId())
                .set(CHUNKS.START_OFFSET, chunk.getStartOffset())
                .set(CHUNKS.DATA, chunk.getData())
                .execute();
    }

    @Override
    public int create(@NotNull EmailAttachment file) {
        // Returns the first column of the inserted row read back by RETURNING; callers use it as
        // the file id for writeChunk.
        return context.insertInto(FILES)
                .set(FILES.FILE_NAME, file.getFileName())
                .set(FILES.SIZE, file.getFileSize())
                .set(FILES.CHUNK_SIZE, CHUNK_SIZE)
                .set(FILES.MIME_TYPE, file.getType())
                .returning()
                .fetchOne()
                .component1();
    }

    @Override
    @Nullable
    public FileChunk getChunk(int id, int offset) {
        // Needs the exact start offset of a chunk; any other offset gives null.
        return context.selectFrom(FileChunks.FILE_CHUNKS)
                .where(CHUNKS.RESOURCE_ID.eq(id)
                        .and(CHUNKS.START_OFFSET.eq(offset)))
                .fetchOne(record -> mapRecord(record));
    }

    @Override
    @NotNull
    public InputStream getFile(@NotNull EmailAttachment file) {
        // The query is passed as a supplier, so it runs only when called. Ordering by START_OFFSET
        // keeps bytes in sequence, and a fetch size of Integer.MIN_VALUE asks the MySQL driver to
        // stream rows instead of loading all chunks.
        return new ChunksInputStream(
                () -> context
                        .select(CHUNKS.DATA)
                        .from(CHUNKS)
                        .where(CHUNKS.RESOURCE_ID.eq(file.getId()))
                        .orderBy(CHUNKS.START_OFFSET)
                        .fetchSize(Integer.MIN_VALUE)
                        .fetchLazy(),
                file.getFileSize(), file.getChunkSize()
        );
    }

    @Override
    public int delete(Instant before, int limit) {
        // The lambda cannot assign a local variable, so the count goes through a holder.
        AtomicInteger count = new AtomicInteger();
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // A limit of zero or less becomes Long.MAX_VALUE, which means no cap. The count is the
            // number of selected files, not chunk rows.
            List<Integer> ids = txContext.select(FILES.ID)
                    .from(FILES)
                    .where(FILES.CREATED.lt(DaoUtils.instantToDate(before)))
                    .limit(limit > 0 ? limit : Long.MAX_VALUE)
                    .stream()
                    .map(Record1::value1)
                    .collect(Collectors.toList());
            count.set(ids.size());
            if (!ids.isEmpty()) {
                // Both deletes share one transaction, so if either fails, both roll back and leave
                // no files without their chunks.
                txContext.deleteFrom(FILES)
                        .where(FILES.ID.in(ids))
                        .execute();
                txContext.deleteFrom(CHUNKS)
                        .where(CHUNKS.RESOURCE_ID.in(ids))
                        .execute();
            }
        });
        return count.get();
    }

    /**
     * Stored creation time is read as UTC.
     */
    private static EmailAttachment mapRecord(FilesRecord record) {
        return new EmailAttachment(
                record.getId(),
                record.getFileName(),
                record.getMimeType(),
                record.getSize(),
                record.getCreated().toInstant(ZoneOffset.UTC),
                record.getChunkSize()
        );
    }

    private static FileChunk mapRecord(FileChunksRecord record) {
        return new FileChunk(record.getResourceId(), record.getStartOffset(), record.getData());
    }
}
