package com.Telnezo.songs.safouanee;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI over HTTP into a file, reporting progress chunk by chunk.
 */
public final class FileFetcher {
    /**
     * Told the size of the answer before reading, asked for the chunk size, and told the bytes
     * read so far after each chunk.
     */
    public interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the fetch.
         */
        boolean onProgress(long bytesSoFar);
    }

    private FileFetcher() {
    }

    /**
     * GETs fromUri with the given Accept header (none when null) and writes the body to toFile.
     * A non-2xx answer or a content type in unacceptableMimeTypes throws before any file is made;
     * a failure while reading, or a stop asked by the callback, deletes the partly written file.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Server answered " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }

            // The content type may carry parameters, as in "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }

            callback.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                long bytesSoFar = 0;
                boolean stopped = false;
                int length = 0;
                while (!stopped && length >= 0) {
                    // Fills a whole chunk, or reads to the end, before reporting.
                    int filled = 0;
                    while (filled < buffer.length && (length = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += length;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        bytesSoFar += filled;
                        stopped = callback.onProgress(bytesSoFar);
                    }
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
