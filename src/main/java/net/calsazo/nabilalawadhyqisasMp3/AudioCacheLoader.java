package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache map from its private file, registers it with AudioCacheService under the
 * file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 * Loads run one at a time, in the order they were asked for.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "net.calsazo.nabilalawadhyqisasMp3.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(name).exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try (InputStream in = openFileInput(name)) {
                map.readFrom(in);
                AudioCacheService.registerCache(name, map);
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PREFIX + "extra.FILENAME", name);
        i.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
