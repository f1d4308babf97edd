/*
 * Runnable that removes Podcast28753's getting-track-info progress dialog and then shows a long
 * toast telling the user the track info could not be fetched.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.widget.Toast;

final class Podcast28753_TrackInfoErrorToast implements Runnable {
    final Podcast28753 outer;

    Podcast28753_TrackInfoErrorToast(Podcast28753 podcast) {
        super();
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Podcast28753.DIALOG_GETTING_TRACK_INFO);
        Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
