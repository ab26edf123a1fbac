/*
 * Sends one log payload to the log server in a single POST.
 */
package cn.uc.paysdk.common.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogUploadUtil {
    /**
     * Applies to both connecting and reading, so a stalled server fails within 15 seconds in each
     * phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Posts the payload as UTF-8.
     *
     * @return whether the server answered 200
     * @throws IOException when the server can't be reached
     */
    public static boolean postLogToRemoteServerByBatch(String url, String payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(payload.getBytes("UTF-8"));
            } finally {
                // The body must be fully written and closed before getResponseCode completes the
                // request and waits for the answer.
                out.close();
            }
            // Any status other than 200 gives false rather than an exception.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            // Releases the connection whether the post succeeded or threw.
            connection.disconnect();
        }
    }
}
