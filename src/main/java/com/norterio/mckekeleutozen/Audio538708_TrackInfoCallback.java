package com.norterio.mckekeleutozen;

/**
 * Fills the track info fields from the loaded info and shows dialog 2.
 */
final class Audio538708_TrackInfoCallback implements InfoCallback {
	final Audio538708 this$0;
	final AudioItem val$item;
	
	Audio538708_TrackInfoCallback(Audio538708 playlistactivity, AudioItem audioitem) {
		this.this$0 = playlistactivity;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio538708.clearTrackInfoFields(this$0);
        this$0.trackTitle = val$item.title;
        // A null info blanks artist, album and year, so values from a previous track are not
        // shown.
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared, whatever the info holds.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio538708.updateTrackInfoViews(this$0);
        this$0.trackInfoVisible = true;
        Audio538708.cancelPendingTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
