package org.cyberix.softwlc.executor.services.resource;

import static org.cyberix.softwlc.generated.Tables.ATTACHMENT;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

import org.cyberix.softwlc.executor.steps.exception.TracelessException;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обёртка для ByteArrayOutputStream, которая при закрытии сохраняет содержимое потока в базе данных по частям.
 */
public class ResourceOutputStreamWrapper extends ByteArrayOutputStream {

    private static final Logger log = LoggerFactory.getLogger(ResourceOutputStreamWrapper.class);

    /**
     * Largest number of bytes stored in one ATTACHMENT row, 255 * 1024.
     */
    private static final int CHUNK_SIZE = 261120;

    private final DataSource dataSource;
    private String reportName;

    public ResourceOutputStreamWrapper(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public OutputStream getOutputStream(String filename) {
        this.reportName = filename;
        return this;
    }

    @Override
    public void close() throws IOException {
        // Sized down to the content length when it is smaller than a chunk. For empty content the
        // buffer has length 0 and read returns -1 at once, so no chunk is stored.
        byte[] buffer = new byte[Math.min(toByteArray().length, CHUNK_SIZE)];
        // All chunks are inserted on one connection without an explicit transaction, so a failure
        // midway can leave some chunks already stored.
        try (Connection connection = dataSource.getConnection();
             InputStream inputStream = new ByteArrayInputStream(this.toByteArray())) {
            DSLContext context = DSL.using(connection);
            int chunkCount = 0;
            int bytesRead;
            // A 600000-byte report is stored as chunks 0, 1 and 2 of 261120, 261120 and 77760
            // bytes.
            while((bytesRead = inputStream.read(buffer)) != -1) {
                context.insertInto(ATTACHMENT, ATTACHMENT.FILENAME, ATTACHMENT.DATA, ATTACHMENT.CHUNK_NUMBER)
                        .values(this.reportName, Arrays.copyOf(buffer, bytesRead), chunkCount)
                        .execute();
                chunkCount++;
            }
        } catch (SQLException e) {
            log.error("Error while saving report: ", e);
            // Rethrown unchecked, so callers of close() see a TracelessException instead of an
            // IOException.
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

}
