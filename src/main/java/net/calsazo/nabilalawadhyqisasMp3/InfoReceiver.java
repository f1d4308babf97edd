package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Fills the info fields for one item from the received details and shows dialog 2.
 */
final class InfoReceiver implements InfoCallback
{
    final Podcast18368 podcast;
    final AudioItem item;

    InfoReceiver(Podcast18368 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackDetails trackDetails)
    {
        podcast.removeDialog(3);
        Podcast18368.access$4800(podcast);
        podcast.infoTitle = item.title;
        // A null result clears artist, album and year, so values from a previously shown track
        // never appear.
        if (trackDetails != null) {
            podcast.infoArtist = trackDetails.artist;
            podcast.infoAlbum = trackDetails.album;
            podcast.infoYear = trackDetails.year;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoComment = "";
        podcast.infoFileName = item.fileName;
        // This runs after every info field has been assigned.
        Podcast18368.access$4500(podcast);
        podcast.showingInfo = true;
        Podcast18368.access$5000(podcast);
        podcast.showDialog(2);
    }
}
