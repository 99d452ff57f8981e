/*
 * Stream helpers: reads a whole input stream into memory.
 */
package com.calnetor.paas.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] getBytesByInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
