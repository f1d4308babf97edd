package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Fallback that shows only the item's title and description, with every other track field blank.
 */
final class Podcast28751$17 implements Runnable {

    final Podcast28751 owner;
	final AudioItem item;

	Podcast28751$17(Podcast28751 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Unlike the callback in Podcast28751$16, this calls access$5000 before the fields are
        // filled.
        Podcast28751.access$4800(owner);
        Podcast28751.access$5000(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast28751.access$4500(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
