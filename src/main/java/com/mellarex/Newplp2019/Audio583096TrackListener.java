/*
 * Passes fetched media info for this item to the owner's showTrackInfo. On error it stores the
 * failing url in lastBadHtml, but only for codes -3 and -1.
 */
package com.mellarex.Newplp2019;

final class Audio583096TrackListener implements MetadataFetchTask.TrackListener {

    final Audio583096 owner;
    final AudioItem   item;

    Audio583096TrackListener(Audio583096 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        owner.showTrackInfo(item, mediaInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3
                || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
