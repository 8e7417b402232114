/*
 * Downloads one URL over HttpURLConnection into a temporary file beside the target, then renames
 * that file into place. The request fails before any file is made on any status other than 200 or
 * on an unacceptable content type. The ProgressCallback receives the length and chunk-spaced
 * progress and may stop the loop. Nested finally blocks close the streams, remove the temp file
 * and disconnect on every path.
 */
package com.RalteVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download for worker threads. The body goes to the file's path plus TEMP_SUFFIX and
 * is renamed to the file only once complete, so a partial download never stands at the path.
 */
final class DownloadUtil {

    static final String TEMP_SUFFIX = ".part";

    interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtil() {
    }

    /**
     * Progress is reported every chunk and once at the end. A stop requested through onProgress
     * returns normally and leaves nothing at the path.
     */
    static void download(String uri, File out, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This sends the request, so a status such as 206 or 404 throws here before the temp
            // file exists.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the collection must hold
                // lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on
            // unchanged.
            callback.setTotalBytes(connection.getContentLength());

            File temp = new File(out.getPath() + TEMP_SUFFIX);
            boolean stopped = false;
            try {
                InputStream in = connection.getInputStream();
                OutputStream fileOut = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reportedBytes = 0;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        fileOut.write(buffer, 0, count);
                        bytes += count;
                        // With a chunk size of 100000 and full 8192-byte reads, the first report
                        // comes at 106496 bytes, after 13 reads. A chunk size of 0 or less reports
                        // after every read.
                        if (bytes - reportedBytes >= callback.getChunkSize()) {
                            reportedBytes = bytes;
                            stopped = callback.onProgress(bytes);
                        }
                    }
                    // This covers the bytes read after the last report. An empty body gets no
                    // report, because 0 equals 0.
                    if (!stopped && bytes != reportedBytes) {
                        stopped = callback.onProgress(bytes);
                    }
                } finally {
                    fileOut.close();
                    in.close();
                }
                if (!stopped && !temp.renameTo(out)) {
                    throw new IOException("Unable to rename " + temp + " to " + out);
                }
            } finally {
                // After a successful rename nothing stands at the temp path, and after a stop or
                // an error this removes the partial file.
                temp.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
