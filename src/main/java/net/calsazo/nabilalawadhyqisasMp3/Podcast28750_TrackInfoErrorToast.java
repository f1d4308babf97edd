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
        // Duration 1 equals Toast.LENGTH_LONG, so the message stays longer than LENGTH_SHORT.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
