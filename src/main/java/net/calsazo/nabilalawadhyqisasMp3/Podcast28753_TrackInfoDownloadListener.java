/*
 * Handles the result of a track-metadata task for one Podcast28753 and one AudioItem: on success
 * it passes the metadata to showTrackInfo for that item, and on error codes -3 or -1 it keeps the
 * returned HTML in lastBadHtml.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class Podcast28753_TrackInfoDownloadListener implements OnTaskCompleted {
    final Podcast28753 outer;

    final AudioItem item;

    Podcast28753_TrackInfoDownloadListener(Podcast28753 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onError(String extractedHtml, int code) {
        // Any other error code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = extractedHtml;
        }

    }

    @Override
    public final void onTaskCompleted(MetadataInfo metadataInfo) {
        this.outer.showTrackInfo(this.item, metadataInfo);
    }
}
