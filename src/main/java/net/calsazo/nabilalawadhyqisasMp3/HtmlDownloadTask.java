/*
 * Reads the tags of the file at the first URL in the background with MediaMetadataRetriever and
 * passes them to the listener on the main thread. The retriever is released on every path,
 * including failure.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file; the listener gets them through onTrackDetails, null when
 * there are none.
 */
public class HtmlDownloadTask extends PlaylistProgressTask<String, TrackDetails> {

    public HtmlDownloadTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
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
