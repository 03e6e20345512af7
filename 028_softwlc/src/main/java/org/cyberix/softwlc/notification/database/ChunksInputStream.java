/*
 * Exposes a file stored as base64-encoded chunk records as one byte stream. Records come from a
 * cursor created on demand by the supplied function. The current chunk is decoded into a buffer
 * and read through bufferOffset, while currentPosition tracks the absolute byte position. Skip and
 * reset only move these counters, dropping the buffer when the target lies in another chunk; the
 * next read then opens a fresh cursor and fetches past the earlier records to reach that chunk.
 */
package org.cyberix.softwlc.notification.database;

import java.io.InputStream;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jooq.Cursor;
import org.jooq.Record1;

public class ChunksInputStream extends InputStream {

    private static final Base64.Decoder DECODER = Base64.getDecoder();

    private final long length;

    private final int chunkSizeInBytes;

    private final int numberOfChunks;

    private final Object closeLock = new Object();

    private boolean closed = false;

    private final Supplier<Cursor<Record1<byte[]>>> cursorCreator;

    private Cursor<Record1<byte[]>> cursor;

    private int chunkIndex;

    private int bufferOffset;

    private long currentPosition;

    private byte[] buffer = null;

    /**
     * Starts at 0, so reset without an earlier mark returns to the start of the file.
     */
    private long markPosition;

    public ChunksInputStream(@NotNull Supplier<Cursor<Record1<byte[]>>> cursorCreator, 
                             long fileSize, 
                             int chunkSizeInBytes) {
        this.cursorCreator = cursorCreator;
        this.chunkSizeInBytes = chunkSizeInBytes;

        this.length = fileSize;
        // fileSize is the decoded length; 10 bytes in 4-byte chunks gives ceil(2.5) = 3 chunks.
        this.numberOfChunks = (int) Math.ceil((double) length / chunkSizeInBytes);
    }

    @Override
    public int read() {
        byte[] b = new byte[1];
        int res = read(b);

        if (res < 0) {
            return -1;
        }

        // Masking to 0–255 keeps a stored 0xFF byte from being mistaken for end of stream.
        return b[0] & 0xFF;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    /**
     * A call returns bytes from the current chunk only, so it may return fewer than len before the
     * end; -1 comes only once currentPosition reaches length.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public int read(byte[] b, int off, int len) {
        checkClosed();

        if (currentPosition == length) {
            return -1;
        }

        // No buffer means a first read or a jump to another chunk. The old cursor is closed and a
        // new one is advanced by chunkIndex records, while bufferOffset keeps the in-chunk offset
        // set by skip or reset.
        if (buffer == null) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = cursorCreator.get();
            for (int i = 0; i < chunkIndex && cursor != null; i++) {
                cursor.fetchNext();
            }
            buffer = getNextChunk();
        } else if (bufferOffset == buffer.length) {
            chunkIndex++;
            buffer = getNextChunk();
            bufferOffset = 0;
        }

        // Caps the request at the bytes left in the file, so the last chunk is never read past
        // length.
        if (currentPosition + len > length) {
            int delta = Math.toIntExact(length - currentPosition);
            return fill(b, off, delta);
        }

        return fill(b, off, len);
    }

    private int fill(byte[] b, int off, int len) {
        int r = Math.min(len, buffer.length - bufferOffset);

        System.arraycopy(buffer, bufferOffset, b, off, r);
        bufferOffset += r;

        currentPosition += r;

        return r;
    }

    @Override
    public long skip(long bytesToSkip) {
        checkClosed();

        if (bytesToSkip <= 0) {
            return 0;
        }

        // With 4-byte chunks, skipping 6 from position 1 lands on 7, which is chunk 1 at offset 3.
        long skippedPosition = currentPosition + bytesToSkip;

        bufferOffset = (int) skippedPosition % chunkSizeInBytes;

        // Skipping to or past the end pins the stream at length and returns only the bytes
        // actually passed.
        if (skippedPosition >= length) {
            long skipped = length - currentPosition;

            chunkIndex = numberOfChunks - 1;
            currentPosition = length;
            buffer = null;

            return skipped;
        }

        int newChunkIndex = (int) (skippedPosition / chunkSizeInBytes);
        if (chunkIndex != newChunkIndex) {
            chunkIndex = newChunkIndex;
            buffer = null;
        }

        currentPosition += bytesToSkip;

        return bytesToSkip;
    }

    @Override
    public int available() {
        checkClosed();

        if (buffer == null) {
            return 0;
        }

        return buffer.length - bufferOffset;
    }

    /**
     * readlimit is ignored: any marked position can be restored, because reset re-seeks through a
     * new cursor when the chunk changes.
     */
    @Override
    public synchronized void mark(int readlimit) {
        markPosition = currentPosition;
    }

    @Override
    public synchronized void reset() {
        checkClosed();

        if (currentPosition == markPosition) {
            return;
        }

        bufferOffset = (int) markPosition % chunkSizeInBytes;
        currentPosition = markPosition;

        var markChunkIndex = (int) (markPosition / chunkSizeInBytes);

        if (markChunkIndex != chunkIndex) {
            chunkIndex = markChunkIndex;
            buffer = null;
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Calling close again does nothing. The inner reset re-enters closeLock, which Java monitors
     * allow, and its closed check passes because closed is set afterwards. Later reads, skips,
     * available and reset calls throw IllegalStateException.
     */
    @Override
    public void close() {
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            reset();
            if (cursor != null) {
                cursor.close();
            }
            closed = true;
        }
    }

    private void checkClosed() {
        synchronized (closeLock) {
            if (closed) {
                throw new IllegalStateException("Attempt to use a closed input stream");
            }
        }
    }

    /**
     * A null cursor, or an exhausted one whose fetchNext returns null, yields a zero-length buffer
     * instead of throwing.
     */
    private byte[] getNextChunk() {

        return Optional
                .ofNullable(cursor)
                .map(Cursor::fetchNext)
                .map(record -> DECODER.decode(record.value1()))
                .orElse("".getBytes());
    }

}
