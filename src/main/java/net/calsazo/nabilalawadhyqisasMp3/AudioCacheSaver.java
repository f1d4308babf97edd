package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the private file of that name and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "net.calsazo.nabilalawadhyqisasMp3.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent i = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PREFIX + "extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
