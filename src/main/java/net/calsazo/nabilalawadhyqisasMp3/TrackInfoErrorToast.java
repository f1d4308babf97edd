/*
 * Closes owner's waiting dialog and shows a long toast saying track info could not be fetched,
 * using owner as the toast's context.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    private final Podcast28752 owner;

    TrackInfoErrorToast(Podcast28752 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Podcast28752.DIALOG_WAITING_FOR_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
