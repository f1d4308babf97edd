/*
 * Runnable for Podcast28751 that removes the getting-track-info progress dialog, then shows a long
 * toast saying the track info could not be fetched.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.widget.Toast;

final class Podcast28751_TrackInfoErrorToast implements Runnable {

    final Podcast28751 owner;

    Podcast28751_TrackInfoErrorToast(Podcast28751 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast28751.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
