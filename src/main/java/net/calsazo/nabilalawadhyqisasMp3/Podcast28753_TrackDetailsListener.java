/*
 * Receives the loaded details for one item and shows them in Podcast28753's track info dialog,
 * after removing the progress dialog and clearing the pending task, pending item and scroll
 * position.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class Podcast28753_TrackDetailsListener
        implements OnTaskCompleted {
    final Podcast28753 outer;

    final AudioItem item;

    Podcast28753_TrackDetailsListener(Podcast28753 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.outer.removeDialog(Podcast28753.DIALOG_GETTING_TRACK_INFO);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a track shown earlier do not
        // linger in the dialog.
        if (details != null) {
            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // This path never supplies Shoutcast info, so that field is always blank here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Podcast28753.DIALOG_TRACK_INFO);
    }
}
