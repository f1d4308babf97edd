package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Forwards download events for one item to the owning Podcast18368.
 */
final class DownloadCallback implements OnTaskCompleted
{
    final Podcast18368 podcast;
    final AudioItem item;

    DownloadCallback(Podcast18368 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String filePath, int status)
    {
        // Only statuses -3 and -1 record the stream URL as bad. All other statuses are ignored.
        if ((status == -3) || (status == -1)) {
            podcast.lastBadHtml = filePath;
        }
    }

    @Override
    public final void onTaskCompleted(MetadataInfo info)
    {
        podcast.showTrackInfo(item, info);
    }
}
