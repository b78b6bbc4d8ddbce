package com.norterio.mckekeleutozen;

import android.net.Uri;
import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's status page, <scheme>://<host>:<port>/7.html,
 * whose one line holds seven comma-separated fields: current listeners, stream status, peak
 * listeners, listener limit, unique listeners, bitrate and the song title (which may hold commas).
 */
class MetadataLoadTask extends TrackInfoTask<String, TrackMetadata> {

    interface AudioListener {
        /** Once per finished lookup; after a failure with TrackMetadata.empty(). */
        void onMetadataLoaded(TrackMetadata metadata);

        /** Before onMetadataLoaded when the lookup failed: the stream uri and an ERROR_ code. */
        void onError(String url, int code);
    }

    /** The server answered with something other than a status line. */
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_NETWORK = -2;
    /** The stream has no status page. */
    static final int ERROR_NO_PAGE = -3;

    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final AudioListener listener;
    private String streamUri;
    private int error;

    MetadataLoadTask(AudioListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        streamUri = params[0];
        Uri uri = Uri.parse(streamUri);
        if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            error = ERROR_NO_PAGE;
            return null;
        }
        String page;
        try {
            page = fetch(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html");
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        if (page == null) {
            error = ERROR_NO_PAGE;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            error = ERROR_BAD_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(streamUri, error);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }

    /** The page's text, or null when the server has none (an HTTP status other than 200). */
    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // status pages answer with their status line to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status line's fields, or null when the page holds no status line. */
    static TrackMetadata parse(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
