package com.norterio.mckekeleutozen;

final class TrackInfoListener implements TrackInfoFetcher.AudioListener {
    final Audio538709 audio;

    final AudioItem item;

    TrackInfoListener(Audio538709 host_, AudioItem item_) {
        audio = host_;
        item = item_;
    }

    @Override
    public final void onFetched(FetchResult info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onProblem(String html, int problem) {
        switch (problem) {
            // For problem codes -3 and -1 the returned HTML is kept in lastBadHtml; all other
            // codes are ignored.
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }

    }
}
