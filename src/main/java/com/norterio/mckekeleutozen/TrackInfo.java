package com.norterio.mckekeleutozen;

/** The tags of an audio file; any of them may be null. */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
