/*
 * Runnable that copies an AudioItem's title and description into the host's track-info fields,
 * blanks artist, album, year and shoutcast, clears infoTask and trackInfoItem, resets the scroll
 * position to 0, then replaces dialog 3 with dialog 2.
 */
package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Shows the info dialog with only the item's title and description, clearing the other fields.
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
        podcast.infoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
