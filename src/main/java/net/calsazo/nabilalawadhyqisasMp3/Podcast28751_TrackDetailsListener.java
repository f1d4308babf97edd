/*
 * When track details arrive, clears the owner's pending-task state and fills its track-info
 * fields. The title comes from the item, artist, album and year come from the details, and the
 * track-info dialog is then shown in place of the progress dialog.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class Podcast28751_TrackDetailsListener implements OnTaskCompleted {

	final Podcast28751 owner;
	final AudioItem item;

	Podcast28751_TrackDetailsListener(Podcast28751 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails track) {
		owner.removeDialog(Podcast28751.DIALOG_GETTING_TRACK_INFO);
		owner.currentTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// A null details object leaves artist, album and year as empty strings rather than null.
		if(track != null)
		{
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Set before hideRefreshProgress and showDialog run; the progress dialog was removed first.
		owner.trackInfoShowing = true;
		owner.hideRefreshProgress();
		owner.showDialog(Podcast28751.TRACK_INFO_DIALOG);
	}
}
