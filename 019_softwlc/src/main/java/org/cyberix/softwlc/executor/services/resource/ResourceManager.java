/*
 * Contract for file access by name: MIME type, byte length, a read stream, and an upload stream
 * for storing a new file.
 */
package org.cyberix.softwlc.executor.services.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Сервис для работы с файлами.
 */
public interface ResourceManager {

    String getFileType(String name) throws SQLException;

    long getFileLength(String name) throws IOException, SQLException;

    InputStream getFileIO(String name) throws Exception;

    OutputStream getUploadFileStream(String filename) throws IOException, SQLException;

}
