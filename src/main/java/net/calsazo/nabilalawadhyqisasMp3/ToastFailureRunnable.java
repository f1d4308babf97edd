/*
 * Closes dialog 3 on the Podcast18368 host, then shows a long toast from the
 * unable_to_get_track_info string resource.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable
{
    final Podcast18368 podcast;

    ToastFailureRunnable(Podcast18368 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
