package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * An activity for user preferences.
 */
public class PodcastPreferences extends AppCompatActivity {
    /**
     * Null when the layout has no R.id.toolbar. In that case the action bar, if any, comes from
     * the theme.
     */
    protected Toolbar toolbar;

    /**
     * STREAM is returned only when preferences is null. A stored value must name a PlayMode
     * constant, or valueOf throws.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        final PlayMode defaultPlayMode = PlayMode.STREAM;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            return PlayMode
                    .valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return defaultPlayMode;
    }

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedState) {
        // The fragment is replaced on every onCreate, including after recreation.
        super.onCreate(savedState);
        // Initialize the preferences UI
        setContentView(R.layout.podcast_preferences_layout);
        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                   .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Configure the action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Called when a menu item is selected. It must call the superclass to handle cases not dealt
     * with.
     *
     * @param item A menu item selected by the user.
     * @return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish is called, but the item still goes to the superclass and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            // If the up button is selected, go away from this activity
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity will start interacting with the user. At this point, the activity is
     * at the top of the activity stack, with user input going to it.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles the activity's onStart() callback.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Handles the activity's onStop() callback.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Called after the superclass has stopped the activity.
        AdHelper.onActivityStop(this);
    }

}
