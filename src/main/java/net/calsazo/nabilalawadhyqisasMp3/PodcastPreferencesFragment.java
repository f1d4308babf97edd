package net.calsazo.nabilalawadhyqisasMp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * A {@link PreferenceFragmentCompat} implementation that shows a single preference screen.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in a(). onResume dereferences it, so the screen must contain a ListPreference keyed
     * DEFAULT_PLAY_MODE, or the cast fails.
     */
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen and looks up the default play mode preference.
     */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen screen =
                a_4.a(d_3, b());
        final PreferenceManager preferenceManager =
                a_4;
        boolean changed;
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            changed = true;
        } else {
            changed = false;
        }

        // The follow-up work only happens for a new, non-null screen.
        if (changed && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Paired with the registration in onResume, so no change callbacks arrive while the
            // fragment is paused.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the selected play mode as the summary
        playModePreference.a((CharSequence) playModePreference.f().toString());
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Keep the summary of a list preference in sync with its selected entry
        final Preference preference = a(key);
        // a(key) can yield null for keys that are not on this screen; instanceof is false for
        // null, so those keys are ignored.
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }
}
