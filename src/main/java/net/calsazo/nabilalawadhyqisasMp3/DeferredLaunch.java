package net.calsazo.nabilalawadhyqisasMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the launch can wait behind an interstitial ad.
 */
final class DeferredLaunch implements Runnable {
    private final Activity activity;
    private final Intent intent;

    DeferredLaunch(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
