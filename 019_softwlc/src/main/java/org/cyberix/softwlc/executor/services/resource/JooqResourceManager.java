/*
 * Stores and reads files in a database through jOOQ. Uploads go to a stream that writes ATTACHMENT
 * chunk rows on close. Reads rebuild the file by joining those chunks in CHUNK_NUMBER order. The
 * MIME type comes from the EVENT_RESULT row whose attachment filename matches. Each method opens
 * and closes its own connection from the given data source.
 */
package org.cyberix.softwlc.executor.services.resource;

import static org.cyberix.softwlc.generated.Tables.ATTACHMENT;
import static org.cyberix.softwlc.generated.Tables.EVENT_RESULT;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Qualifier;

public class JooqResourceManager implements ResourceManager {

    private final DataSource dataSource;

    public JooqResourceManager(@Qualifier("jobsDataSource") DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getFileType(String name) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);
            // At least one row must match, because with none get(0) throws. With several matches
            // only the first is used.
            return context.select(EVENT_RESULT.MIME_TYPE)
                    .from(EVENT_RESULT)
                    .where(EVENT_RESULT.ATTACHMENT_FILENAME.eq(name))
                    .fetch()
                    .get(0)
                    .value1();
        }
    }

    @Override
    public long getFileLength(String name) throws SQLException {
        // The length is found by loading and joining all chunks, so it costs a full read.
        return getContentBytesByReportName(name).length;
    }

    @Override
    public InputStream getFileIO(String name) throws SQLException {
        // The whole file is held in memory before the stream is returned.
        return new ByteArrayInputStream(getContentBytesByReportName(name));
    }

    @Override
    public OutputStream getUploadFileStream(String filename) {
        // Each call gets a new buffer, and nothing reaches the database until the returned stream
        // is closed.
        return new ResourceOutputStreamWrapper(dataSource).getOutputStream(filename);
    }

    /**
     * Объединить байтовые данные из всех строк колонки DATA.
     */
    private byte[] getContentBytesByReportName(String name) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);
            return Optional.of(
                    context.select(ATTACHMENT.DATA)
                            .from(ATTACHMENT)
                            .where(ATTACHMENT.FILENAME.eq(name))
                            .orderBy(ATTACHMENT.CHUNK_NUMBER)
                            .fetch(Record1::value1)
                    .stream()
                    .reduce(new byte[0], (accumulated, chunk) -> {
                        byte[] result = new byte[accumulated.length + chunk.length];
                        System.arraycopy(accumulated, 0, result, 0, accumulated.length);
                        System.arraycopy(chunk, 0, result, accumulated.length, chunk.length);
                        return result;
                    })
            ).orElse("".getBytes());
        }
    }

}
