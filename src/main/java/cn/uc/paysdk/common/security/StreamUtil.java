/*
 * Reads whole streams into memory and closes resources without letting close errors escape.
 */
package cn.uc.paysdk.common.security;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            // The loop ends when read returns -1 at end of stream, filling the output 4096 bytes
            // at a time.
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Runs even when a read throws, so the stream is closed on every path; a close error
            // is only printed.
            close(in);
        }
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
