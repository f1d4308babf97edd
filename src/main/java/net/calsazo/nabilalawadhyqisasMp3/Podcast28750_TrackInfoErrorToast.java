package net.calsazo.nabilalawadhyqisasMp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be fetched.
 */
final class Podcast28750_TrackInfoErrorToast implements Runnable {
    final Podcast28750 owner;

    Podcast28750_TrackInfoErrorToast(Podcast28750 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
