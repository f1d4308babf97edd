/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, its
 * asset folder and the sound type from the intent. copyToMediaStore opens the audio through
 * openAudio and writes it into the shared folder for that type. The returned MediaStore Uri is
 * then made the default for the type.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio into the shared ringtones, notifications or alarms folder, registers the
 * copy with MediaStore as that kind of sound and makes it the default one. The screens have
 * already checked storage, the write-settings and storage permissions, and that the track is not
 * a live stream. The result goes out as a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, and copyToMediaStore files any type other
        // than notification or alarm as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The try and the catch each set this intent's action, so both outcomes share the single
        // broadcast sent at the end.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A missing or empty URL or a live stream is raised as an IOException, so it takes the
            // same error broadcast as a failed copy.
            if (item == null || item.url == null || item.url.isEmpty() || item.isLiveStream()) {
                throw new IOException("No audio to copy");
            }
            Uri uri = copyToMediaStore(item, folder, type);
            // Runs only after the copy is registered, so a failed copy leaves the current default
            // sound unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
            result.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE",
                    getString(R.string.set_ringtone_error));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android Q on, MediaStore writes the file into the shared folder; before it, the file is
     * written there directly and MediaStore is given its path.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Without a file name the copy is called sound, which has no extension, so the MIME lookup
        // returns null and audio/mpeg is used.
        String fileName = item.fileName != null && !item.fileName.isEmpty() ? item.fileName : "sound";
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Notification and alarm each get their own folder, and every other type value goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each flag is true only for its own type, so a ringtone copy is marked only as a ringtone
        // and never as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Opened before the version branch so the finally below closes it on every path, including
        // when MediaStore refuses the insert.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH puts the new entry in the shared folder named by directory, for
                // example Ringtones.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // A row whose copy failed is deleted so no empty sound entry is left behind,
                    // and then the error is rethrown.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            // Before Q the file is written by path under the public folder and overwrites any
            // existing file of the same name.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            target.getParentFile().mkdirs();
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
            // A copy made before under the same path is replaced in MediaStore too.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{target.getAbsolutePath()});
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + target);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * An asset opens at folder/url, a downloaded track from its cached file, a device file from
     * its path and anything else from its URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.url);
        }
        // The cache is checked before the network, so a track already downloaded is copied from
        // disk instead of fetched again.
        File cached = AudioCacheService.getCachedFile(item.url);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        if (!item.isRemote()) {
            throw new IOException("Unsupported track: " + item.url);
        }
        return new URL(item.url).openStream();
    }

    /**
     * Closes only the output stream, so the caller stays responsible for the input, which
     * copyToMediaStore closes in its finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
