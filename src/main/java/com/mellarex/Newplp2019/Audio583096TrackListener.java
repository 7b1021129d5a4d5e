package com.mellarex.Newplp2019;

/**
 * Relays one item's fetch results to the owner screen.
 */
final class Audio583096TrackListener implements MetadataFetchTask.TrackListener {

    final Audio583096 owner;
    final AudioItem   item;

    Audio583096TrackListener(Audio583096 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo ms) {
        owner.showTrackInfo(item, ms);
    }

    @Override
    public final void onError(String html, int e) {
        // Other codes are dropped, leaving any earlier lastBadHtml in place.
        if (e == -3
                || e == -1) {
            owner.lastBadHtml = html;
        }
    }
}
