package net.calsazo.nabilalawadhyqisasMp3;

final class Podcast28751$16 implements InfoCallback {

	final Podcast28751 owner;
	final AudioItem item;

	Podcast28751$16(Podcast28751 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails track) {
		owner.removeDialog(3);
		Podcast28751.access$4800(owner);
		owner.trackInfoTitle = item.title;
		// With no track details, artist, album and year are set to empty so the dialog never shows
		// values left from an earlier track.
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
		Podcast28751.access$4500(owner);
		// Set before access$5000 and showDialog(2) run; dialog 3 was removed first.
		owner.trackInfoShowing = true;
		Podcast28751.access$5000(owner);
		owner.showDialog(2);
	}
}
