package net.calsazo.nabilalawadhyqisasMp3;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service, which is not rebuilt here: banners show nothing, and an
 * interstitial's follow-up runs at once.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /**
     * Would load a banner into the container; shows nothing.
     */
    public static void loadBanner(Activity activity, View container) {
    }

    /**
     * Would show an interstitial before the follow-up; runs the follow-up at once.
     */
    public static void showInterstitial(Activity activity, Runnable then) {
        then.run();
    }

    /**
     * Would reset the interstitial state when a screen is shown again.
     */
    public static void reset() {
    }
}
