package com.lordavia.watermark.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    /**
     * Get all bytes from an input stream.
     * @param inputStream  java.io.InputStream
     * @return byte[] Return the stream's content
     * @throws IOException IO error
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Reads until EOF in 16 KB chunks; an empty stream yields an empty array. The caller keeps
        // the stream and must close it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];

        while (true) {
            int n = inputStream.read(buffer, 0, buffer.length);
            if (n == -1) {
                break;
            }
            bos.write(buffer, 0, n);
        }
        bos.flush();
        return bos.toByteArray();
    }
}
