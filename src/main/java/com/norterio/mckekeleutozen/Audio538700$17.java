package com.norterio.mckekeleutozen;

final class Audio538700$17 implements InfoCallback {

    final Audio538700 audio;
    final AudioItem item;

    Audio538700$17(Audio538700 audiov, AudioItem audioitem) {
        super();
        audio = audiov;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        audio.removeDialog(3);
        Audio538700.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio538700.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio538700.access$5500(audio);
        audio.showDialog(2);
    }

}
