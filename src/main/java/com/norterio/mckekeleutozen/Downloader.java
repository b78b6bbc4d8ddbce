package com.norterio.mckekeleutozen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP download behind FileDownloader: fetches a URL into a file and reports progress to a
 * listener, which can cancel it.
 */
public final class Downloader {
    public interface Listener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Returns true when the file is complete and false when the listener cancelled it. A cancelled
     * or failed download leaves no file behind, so an existing file is always a complete one.
     */
    public static boolean download(String fromUri, File file, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean cancelled = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                throw new IOException("Unacceptable content type: " + type);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int interval = listener.getProgressInterval();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long next = interval;
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        cancelled = listener.onProgress(bytes);
                        next += interval;
                    }
                }
                if (!cancelled) {
                    cancelled = listener.onProgress(bytes);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
        if (cancelled) {
            file.delete();
        }
        return !cancelled;
    }
}
