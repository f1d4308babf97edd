package net.calsazo.nabilalawadhyqisasMp3;

final class TrackInfoDownloadListener implements RingtoneDownloadTask.DownloadListener {
    private final Podcast28752 owner;
    private final AudioItem item;

    TrackInfoDownloadListener(Podcast28752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(String urlPath, int result) {
        // Result codes -3 and -1 record the URL in owner.lastBadHtml. All other codes are ignored.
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
    public final void onMetadata(MetadataInfo metadataInfo) {
        // Passes this listener's item along with the metadata to the owner.
        Podcast28752.access$2700(owner, item, metadataInfo);        
    }
}
