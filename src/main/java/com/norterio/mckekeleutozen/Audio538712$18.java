package com.norterio.mckekeleutozen;

/**
 * Shows dialog 2 with only the item's title and description. The other track fields are blanked.
 */
final class Audio538712$18 implements Runnable {
    final Audio538712 owner;
    final AudioItem val$item;

    Audio538712$18(Audio538712 audio538712, AudioItem audioitem) {
        owner = audio538712;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio538712.access$5300(owner);
        // Called here before the fields are set, whereas the InfoCallback calls it after setting
        // them.
        Audio538712.access$5500(owner);
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audio538712.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
