package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Shows the info dialog with only the item's title and file name, clearing the other fields.
 */
final class DialogRunnable implements Runnable {
    final Podcast18368 podcast;
    final AudioItem item;

    DialogRunnable(Podcast18368 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast18368.access$4800(podcast);
        Podcast18368.access$5000(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoComment = "";
        podcast.infoFileName = item.fileName;
        Podcast18368.access$4500(podcast);
        podcast.showingInfo = true;
        podcast.showDialog(2);
    }
}
