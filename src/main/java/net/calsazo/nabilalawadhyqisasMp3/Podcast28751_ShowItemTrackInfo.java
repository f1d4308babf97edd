package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Fallback that shows only the item's title, marked with metadata_error, and description, with
 * every other track field blank.
 */
final class Podcast28751_ShowItemTrackInfo implements Runnable {

    final Podcast28751 owner;
	final AudioItem item;

	Podcast28751_ShowItemTrackInfo(Podcast28751 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast28751.DIALOG_GETTING_TRACK_INFO);
        // Unlike Podcast28751_TrackDetailsListener, this calls hideRefreshProgress before the
        // fields are filled.
        owner.currentTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoScrollY = 0;
        owner.hideRefreshProgress();
        String error = owner.getString(R.string.metadata_error);
        owner.trackInfoTitle = item.title != null && item.title.length() > 0
                ? owner.getString(R.string.track_title_format__using_metadata, item.title, error)
                : owner.getString(R.string.track_no_title_format, item.url, error);
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoShowing = true;
        owner.showDialog(Podcast28751.TRACK_INFO_DIALOG);
    }
}
