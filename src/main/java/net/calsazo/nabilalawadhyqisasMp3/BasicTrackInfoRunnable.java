/*
 * Shows the track info dialog for one item with no fetched details. It clears owner's pending
 * lookup and resets the scroll, fills title and description from the item, and blanks the artist,
 * album, year and shoutcast fields. It then shows DIALOG_TRACK_INFO.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class BasicTrackInfoRunnable implements Runnable {
    private final Podcast28752 owner;
    private final AudioItem item;

    BasicTrackInfoRunnable(Podcast28752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Podcast28752.DIALOG_WAITING_FOR_INFO);
        this.owner.cacheTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Podcast28752.DIALOG_TRACK_INFO);
    }
}
