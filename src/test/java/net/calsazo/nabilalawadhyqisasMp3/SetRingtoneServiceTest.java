/*
 * Runs SetRingtoneService once on an ASSET track. It checks that the track's bytes are copied into
 * a new MediaStore audio row, that the row is flagged as a notification sound, and that it becomes
 * the default notification ringtone. Before the service runs, the test registers a stream for the
 * URI of the first insert and a receiver for both outcome broadcasts. Exactly one success
 * broadcast and a byte-for-byte copy can then be asserted.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * SetRingtoneService on an asset track. The test makes the asset itself: a package holding
 * assets/Audio315285/playlist_0/bell.ogg is added to the application's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's extra keys and broadcast actions.
     */
    private static final String P = "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These bytes are only compared, byte for byte, with what the service writes into the new
        // row.
        byte[] audio = "OggS test audio".getBytes("US-ASCII");
        File apk = folder.newFile("assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/Audio315285/playlist_0/bell.ogg"));
            zip.write(audio);
        }
        // addAssetPath is not public API, so it is called by reflection; the entry's assets/
        // prefix places bell.ogg under the folder that the AUDIO_FOLDER extra names.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());

        // Only the file name, title and ASSET type are given; the service has to find the file
        // under the folder passed beside it.
        AudioItem item = new AudioItem("bell.ogg", "Bell", "", AudioItem.TrackType.ASSET,
                null, null, null, null, 0, null, null);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio315285/playlist_0")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        IntentServiceController<SetRingtoneService> controller =
                Robolectric.buildIntentService(SetRingtoneService.class, intent);
        ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        // The shadow numbers inserts from 1.
        Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Registered before handleIntent, because the service opens this URI's output stream
        // during that call.
        resolver.registerOutputStream(expected, copy);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        // Both actions collect into one list, so the assertion also fails if ERROR is sent instead
        // of RINGTONE_SET or as well as it.
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        controller.handleIntent();
        // handleIntent runs on the test thread, while LocalBroadcastManager delivers through the
        // main looper; idling the looper delivers the broadcasts before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(P + "RINGTONE_SET"), results);
        assertArrayEquals(audio, copy.toByteArray());
        // The first insert is the audio row; its values must flag the track as a notification
        // sound.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification URI must point at the row the service inserted.
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
