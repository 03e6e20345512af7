package org.cyberix.softwlc.pcrf.common;

import io.vertx.core.buffer.Buffer;

/**
 * Read only response pack for codecs
 */
public class ResponsePack {
    /**
     * Code and buffer of response pack
     */
    private final int code;
    private final Buffer buffer;

    /**
     * Constructs new instance
     * 
     * @param code
     *            code for response
     * @param buffer
     *            data for encoding
     */
    public ResponsePack(final int code, final Buffer buffer) {
        this.code = code;
        this.buffer = buffer;
    }

    /**
     * Returns response code in pack
     * 
     * @return response code
     */
    public int getCode() {
        return code;
    }

    /**
     * Return data of pack
     * 
     * @return data of pack
     */
    public Buffer getBuffer() {
        return buffer;
    }
}
