package com.norterio.mckekeleutozen;

/** A live stream's status: the seven fields of its server's /7.html page. */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    /** 1 when a source is connected to the server, 0 when the stream is offline. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** kbit/s */
    int bitrate;
    String songTitle = "";

    /** The one "nothing known" instance; callers compare with ==. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
