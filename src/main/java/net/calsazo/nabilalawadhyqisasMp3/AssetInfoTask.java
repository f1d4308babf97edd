/*
 * Pulls the metadata of one bundled asset from its descriptor with MediaMetadataRetriever and
 * gives the resulting TrackDetails to the listener once the task finishes.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; the listener gets them through onTrackDetails, null when there are
 * none. Closes the descriptor.
 */
public class AssetInfoTask extends PlaylistProgressTask<AssetFileDescriptor, TrackDetails> {

    public AssetInfoTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and the descriptor handed in are
            // both released after every read.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
