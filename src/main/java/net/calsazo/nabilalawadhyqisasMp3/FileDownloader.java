/*
 * Runs as an IntentService, so downloads are handled one after another on a single worker thread,
 * while cancel requests are recorded right away on the main thread in the shared cancelTimes map.
 * The worker checks that map before connecting, before each read and once more after the copy
 * ends. A request that passes the overwrite, HTTP status and content-type checks is streamed into
 * a ".part" file and renamed to TO_PATH only when it was not cancelled. The outcome broadcast is
 * chosen on the way and sent only after the connection is closed and the part file removed.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Each request ends with exactly
 * one of the DOWNLOADED, CANCELLED or ERROR broadcasts, after DOWNLOADING and PROGRESS; every
 * broadcast carries all the request's extras. A CANCEL for a URL applies to its downloads started
 * at or before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "net.calsazo.nabilalawadhyqisasMp3.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Cancel times by URL. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here at once, not queued behind the download it cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (url != null) {
                // A cancel without TIMESTAMP stores Long.MAX_VALUE, which covers every request for
                // this URL handled from now on.
                cancelTimes.put(url, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The cancel intent is still queued; onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A request counts as cancelled when its start time is at or before the cancel time.
        // Example: cancel at 500 covers a request stamped 400 but not one stamped 600. A request
        // without TIMESTAMP reads 0, so any recorded cancel of its URL covers it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent broadcast(String event, Intent request) {
        Intent i = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
        // Written beside the target and renamed at the end, so a cancel or error leaves no file.
        File part = new File(toPath + ".part");
        // Stays DOWNLOADED unless a cancel or an exception replaces it.
        Intent result = broadcast("DOWNLOADED", request);
        HttpURLConnection connection = null;
        try {
            if (isCancelled(url, timestamp)) {
                result = broadcast("CANCELLED", request);
            } else if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)
                    && new File(toPath).exists()) {
                throw new IOException(toPath + " already exists");
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": " + connection.getResponseCode() + " "
                            + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(
                        PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null
                        && refused.contains(type.replaceFirst(";.*", "").trim())) {
                    throw new IOException(url + ": refused content type " + type);
                }
                // getContentLength gives -1 when the length is unknown; it becomes 0 here.
                long total = Math.max(connection.getContentLength(), 0);
                broadcastManager.sendBroadcast(broadcast("DOWNLOADING", request));
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    long lastReport = 0;
                    int n;
                    // The cancel check runs before each read, so a cancel stops the copy after at
                    // most one more 16 KB buffer.
                    while (!isCancelled(url, timestamp) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = SystemClock.uptimeMillis();
                        // Progress is sent at most every 250 ms, plus once when done reaches a
                        // known total. Example: total 40000 is reached after reads of 16384, 16384
                        // and 7232 bytes, and that last read reports even within 250 ms.
                        if (now - lastReport >= 250 || done == total) {
                            lastReport = now;
                            broadcastManager.sendBroadcast(broadcast("PROGRESS", request)
                                    .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // A cancel that came during the copy, or right after it, still wins over the
                // rename.
                if (isCancelled(url, timestamp)) {
                    result = broadcast("CANCELLED", request);
                } else if (!part.renameTo(new File(toPath))) {
                    throw new IOException(toPath + " could not be written");
                }
            }
        } catch (IOException | RuntimeException e) {
            result = broadcast("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path; after a successful rename the part file no longer exists, so a
            // finished download is kept.
            part.delete();
        }
        // Sent only after the finally block, so listeners never see a leftover part file.
        broadcastManager.sendBroadcast(result);
    }
}
