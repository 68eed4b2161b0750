package org.ralmemex.utils.auxiliary;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads the whole stream, leaving it open.
     *
     * @param inputStream the stream
     * @param charsetName the name of the charset to decode with
     * @return the content
     */
    public static String inputStream2String(InputStream inputStream, String charsetName) throws IOException {
        // The whole content is held in memory. An unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        return new String(inputStream.readAllBytes(), charsetName);
    }
}
