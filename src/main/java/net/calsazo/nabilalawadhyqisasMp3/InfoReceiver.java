/*
 * Receives track details for one AudioItem and shows them on the Podcast18368 host: it removes
 * dialog 3, clears infoTask and trackInfoItem, resets scroll to 0, and opens dialog 2. Artist,
 * album and year come from the details when present, and a null result leaves them empty. The
 * title and description always come from the item.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class InfoReceiver implements OnTaskCompleted
{
    final Podcast18368 podcast;
    final AudioItem item;

    InfoReceiver(Podcast18368 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        if (trackDetails != null) {
            podcast.trackInfoArtist = trackDetails.artist;
            podcast.trackInfoAlbum = trackDetails.album;
            podcast.trackInfoYear = trackDetails.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
