package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Listener for the track info download; remembers the source on certain errors
 * and shows the track info on success.
 */
final class Podcast28750_TrackInfoDownloadListener implements OnTaskCompleted {
    final Podcast28750 owner;
    final AudioItem item;

    Podcast28750_TrackInfoDownloadListener(Podcast28750 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the html; any other error code leaves lastBadHtml
        // unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onTaskCompleted(MetadataInfo info) {
        owner.showTrackInfo(item, info);
    }
}
