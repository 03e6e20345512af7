/*
 * Implements ResourceManager on GridFS by delegating every call to a GridFsTemplateWithRawBucket.
 * Reads look up a stored file by name and return its content type, length or content stream.
 * Uploads skip the template's resource API and open a stream directly on the underlying GridFS
 * bucket.
 */
package org.cyberix.softwlc.executor.services.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Драйвер для работы с GridFs хранилищем
 *
 * @see GridFsTemplateWithRawBucket
 * @see ResourceManager
 */
public class GridFsResourceManager implements ResourceManager {

    /**
     * Шаблон для доступа к GridFs
     */
    private final GridFsTemplateWithRawBucket gridFsTemplate;

    /**
     * Создаём GridFs драйвер
     *
     * @param gridFsTemplate шаблон
     */
    public GridFsResourceManager(
            final GridFsTemplateWithRawBucket gridFsTemplate
    ) {
        this.gridFsTemplate = gridFsTemplate;
    }

    @Override
    public String getFileType(
            final String filename
    ) {
        return gridFsTemplate.getResource(filename).getContentType();
    }

    @Override
    public long getFileLength(
            final String filename
    ) throws IOException {
        // contentLength can throw IOException, which is passed on to the caller.
        return gridFsTemplate.getResource(filename).contentLength();
    }

    @Override
    public InputStream getFileIO(
            final String filename
    ) {
        return gridFsTemplate.getResource(filename).getContent();
    }

    @Override
    public OutputStream getUploadFileStream(
            final String filename
    ) {
        // The caller must close the returned stream, because the GridFS driver stores the file
        // only when its upload stream is closed.
        return gridFsTemplate.getGridFSBucket().openUploadStream(filename);
    }
}
