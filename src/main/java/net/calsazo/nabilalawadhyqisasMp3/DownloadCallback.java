package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Forwards download events for one item to the owning Podcast18368.
 */
final class DownloadCallback implements RingtoneDownloadTask.DownloadListener
{
    final Podcast18368 podcast;
    final AudioItem item;

    DownloadCallback(Podcast18368 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String filePath, int status)
    {
        // Only statuses -3 and -1 record the file path. All other statuses are ignored.
        if ((status == -3) || (status == -1)) {
            podcast.lastFilePath = filePath;
        }
    }

    @Override
    public final void onComplete(MetadataInfo info)
    {
        Podcast18368.access$2700(podcast, item, info);
    }
}
