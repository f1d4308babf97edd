/*
 * Handles a metadata download for one item. Success passes the item and its metadata to
 * owner.showTrackInfo, while an error only records the failing path for some result codes.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class TrackInfoDownloadListener implements OnTaskCompleted {
    private final Podcast28752 owner;
    private final AudioItem item;

    TrackInfoDownloadListener(Podcast28752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String urlPath, int result) {
        // Only codes -3 and -1 set lastBadHtml; any other code changes nothing here.
        switch (result) {
            case -3:
            case -1:
                owner.lastBadHtml = urlPath;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTaskCompleted(MetadataInfo metadataInfo) {
        owner.showTrackInfo(item, metadataInfo);
    }
}
