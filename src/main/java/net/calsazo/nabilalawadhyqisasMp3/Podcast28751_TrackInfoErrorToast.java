package net.calsazo.nabilalawadhyqisasMp3;

import android.widget.Toast;

final class Podcast28751_TrackInfoErrorToast implements Runnable {

    final Podcast28751 owner;

    Podcast28751_TrackInfoErrorToast(Podcast28751 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Removes dialog 3, then shows a toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
