/*
 * Runs on the owner to show track info built from the item alone. It removes dialog 3, clears the
 * pending task, item and scroll position, and blanks artist, album, year and shoutcast. It then
 * copies the item's title and description and shows dialog 2.
 */
package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Podcast28750_ShowItemTrackInfo implements Runnable {
    final Podcast28750 owner;
    final AudioItem item;

    Podcast28750_ShowItemTrackInfo(Podcast28750 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
