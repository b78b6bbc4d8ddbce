package com.norterio.mckekeleutozen;

/**
 * Fills the owner's track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio538712$17 implements InfoCallback {
    final Audio538712 owner;
    final AudioItem val$item;

    Audio538712$17(Audio538712 audio538712, AudioItem audioitem) {
        owner = audio538712;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio538712.access$5300(owner);
        owner.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item do
        // not show.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audio538712.access$5100(owner);
        // All fields are set before showDialog(2) so the dialog opens with this item's values.
        owner.showingTrackInfo = true;
        Audio538712.access$5500(owner);
        owner.showDialog(2);
    }
}
