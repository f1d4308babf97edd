/*
 * Relays a metadata task's outcome for one AudioItem back to the owner. A completed result goes to
 * owner.loadTrackInfo together with the item, while an error only records its data for selected
 * content types.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class Podcast28751_TrackInfoDownloadListener implements OnTaskCompleted {

	final Podcast28751 owner;
	final AudioItem item;

    Podcast28751_TrackInfoDownloadListener(Podcast28751 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String data, int contentType) {

        // Only content types -3 and -1 store data in owner.lastBadHtml; all other types are
        // ignored.
        if(contentType == -3 || contentType == -1)
            owner.lastBadHtml = data;
    }

    @Override
    public final void onTaskCompleted(MetadataInfo metadataInfo) {
        owner.loadTrackInfo(item, metadataInfo);
    }
}
