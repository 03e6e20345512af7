/*
 * Reads a whole stream into a string in the given charset; the caller still closes the stream.
 */
package org.cyberix.softwlc.bob.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    public static String readFile(InputStream inputStream, Charset encoding) throws IOException {
        return IOUtils.toString(inputStream, encoding);
    }

}
