package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY, PATH) in a cache that is not current, AUDIO_CACHE_FILENAME,
 * and saves that cache's file. It broadcasts SAVED or ERROR with all the request's extras. It is
 * started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "net.calsazo.nabilalawadhyqisasMp3.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            // The map in memory if there is one, otherwise the saved file.
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(name).exists()) {
                    try (InputStream in = openFileInput(name)) {
                        map.readFrom(in);
                    }
                }
            }
            map.setFileName(key, new File(intent.getStringExtra(PREFIX + "extra.PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // reported as ERROR
        }
        Intent i = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
