package net.calsazo.nabilalawadhyqisasMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * A {@link PreferenceFragmentCompat} implementation that shows a single preference screen.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreatePreferences(). onResume dereferences it, so the screen must contain a ListPreference keyed
     * DEFAULT_PLAY_MODE, or the cast fails.
     */
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen and looks up the default play mode preference.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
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
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Keep the summary of a list preference in sync with its selected entry
        final Preference preference = findPreference(key);
        // findPreference(key) can yield null for keys that are not on this screen; instanceof is false for
        // null, so those keys are ignored.
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
