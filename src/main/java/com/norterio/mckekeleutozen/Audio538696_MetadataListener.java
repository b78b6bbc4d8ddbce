/*
 * Passes a MetadataLoadTask result for one Audio538696 item on: the loaded metadata goes to the
 * owner's showTrackInfo together with that item.
 */
package com.norterio.mckekeleutozen;

import com.norterio.mckekeleutozen.MetadataLoadTask.AudioListener;

final class Audio538696_MetadataListener
    implements AudioListener
{

    Audio538696_MetadataListener(Audio538696 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the html in the owner's lastBadHtml; every other code is
        // ignored.
        if(code == -3 || code == -1)
            outer.lastBadHtml = html;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    final Audio538696 outer;

    final AudioItem item;
}
