package net.calsazo.nabilalawadhyqisasMp3;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    private final Podcast28752 owner;

    TrackInfoErrorToast(Podcast28752 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
