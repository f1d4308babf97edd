/*
 * Checks two parts of the preferences screen, drawn with native graphics. First, the play-mode
 * ListPreference's summary, and the mode that PodcastPreferences.getDefaultPlayMode reads back.
 * Second, ScrimInsetsFrameLayout painting its inset color only over the insets it is given.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodcastPreferencesTest {

    @Test
    public void summaryShowsChosenEntryAndOtherChoiceIsReturned() {
        // Stored before the activity is built, so the summary must show DOWNLOAD's entry text from
        // the start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Download first", playMode.getSummary().toString());

        // setValue persists the new value, so getDefaultPlayMode must now read STREAM from shared
        // preferences, and the summary must follow it.
        playMode.setValue(PlayMode.STREAM.name());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Stream", playMode.getSummary().toString());
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        // A top inset of 10 and a bottom inset of 20 on a 100-pixel view mean rows 0 to 9 and 80
        // to 99 are red; y 5 and y 90 fall inside them, and y 50 must stay transparent.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
