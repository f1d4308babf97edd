/*
 * Exercises AudioCacheService together with FileDownloader, AudioCacheUpdater, AudioCacheSaver and
 * AudioCacheLoader against a loopback HTTP server. A test takes each queued start with
 * nextStarted, builds that service from it, and pumps the main looper in await until the expected
 * broadcast or status appears. Local broadcasts are collected in broadcasts and matched by action
 * and string extra. setUp clears the static cache registry and the broadcast manager first, so no
 * test sees the caches or receivers another test left.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService with its helper services. Robolectric only records the services it starts,
 * so each test hands those intents to the helper service itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action, broadcast and extra name these services use.
     */
    private static final String P = "net.calsazo.nabilalawadhyqisasMp3.";
    /**
     * Body length in bytes of every served file, which the downloaded file's length is checked
     * against.
     */
    private static final int SIZE = 40000;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds the slow response after its first 1000 bytes; tearDown counts it down so a blocked
     * handler can finish before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> acs;

    @Before
    public void setUp() throws Exception {
        // The cache registry and the broadcast manager are static: drop what earlier tests left
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Passing null clears the map registered for each cache file name.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast18367_cache.dat", null);
        AudioCacheService.registerCache("other.dat", null);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 asks for a free port on the loopback address, and base is built from the port
        // actually bound. A path with no context, such as /missing.mp3, gets a 404 from
        // HttpServer.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.mp3", ex -> serve(ex, false));
        server.createContext("/slow.mp3", ex -> serve(ex, true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Covers every AudioCache broadcast the tests wait for, with CATEGORY_DEFAULT added to the
        // filter as well.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.LOADED");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only onCreate runs here; each test sends its own start commands.
        acs = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // The service is destroyed first, then the slow handler is released, so a held response
        // can end before the server is stopped with no delay.
        acs.destroy();
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Sends SIZE bytes; the slow path stops after the first 1000 until release. */
    private void serve(HttpExchange ex, boolean slow) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Declaring the length as 40000 gives the client a fixed-size body to read.
        ex.sendResponseHeaders(200, SIZE);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(new byte[1000]);
            // The flush pushes the first 1000 bytes out before the wait, so the downloader can
            // reach DOWNLOADING while the rest is held.
            out.flush();
            if (slow) {
                // The wait is capped at ten seconds, so the response still finishes if a test
                // never releases it.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(new byte[SIZE - 1000]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The next recorded start of the given service, skipping others. */
    private Intent nextStarted(Class<?> cls) {
        Intent i;
        // Each call consumes queued starts, and starts of other services met on the way are
        // dropped rather than kept for later calls; once the queue is empty it returns null.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        // Flags 0 and start id 1, as for a first start; if nothing was queued, the service is
        // built with a null intent.
        return Robolectric.buildService(cls, nextStarted(cls)).create().startCommand(0, 1);
    }

    private boolean received(String action, String extra, String value) {
        for (Intent i : broadcasts) {
            // A broadcast matches only if both its action and the named string extra are equal; a
            // missing extra gives null and never matches.
            if ((P + "AudioCache.broadcast." + action).equals(i.getAction())
                    && value.equals(i.getStringExtra(P + "extra." + extra))) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most about ten seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1001 rounds of idling the main looper and sleeping 10 ms each, so queued
        // broadcasts and posted callbacks run between checks.
        for (int n = 0; !condition.getAsBoolean(); n++) {
            if (n > 1000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadEndsDownloadedAndDeleteRemovesTheFile() throws Exception {
        AudioCacheService svc = acs.get();
        String url = base + "/a.mp3";
        // The DOWNLOAD action reaches the service through startCommand; the FileDownloader start
        // that results is then run by hand.
        acs.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        run(FileDownloader.class);
        await(() -> received("DOWNLOADED", "FROM_URI", url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, svc.getStatus(url));
        File file = new File(svc.getFilePath(url));
        // The file must sit directly inside the service's cache directory.
        assertEquals(new File(svc.getCacheDirectory()), file.getParentFile());
        assertEquals(SIZE, file.length());
        // Asking again for a file that is on disk leaves no download notification standing
        svc.downloadFile(url, false);
        assertTrue(shadowOf(svc).isForegroundStopped());

        acs.withIntent(new Intent(P + "AudioCache.action.DELETE")
                .putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        await(() -> received("DELETED", "FROM_URI", url));
        assertFalse(file.exists());
        assertFalse(svc.hasFile(url));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        AudioCacheService svc = acs.get();
        String url = base + "/a.mp3";
        // The download is queued while audio_cache.dat is selected, and other.dat is selected
        // before the downloader runs, so the result must go to the first cache's file and not the
        // selected one.
        svc.selectCache("audio_cache.dat");
        svc.downloadFile(url, false);
        svc.selectCache("other.dat");
        run(FileDownloader.class);
        Intent[] update = new Intent[1];
        // The updater start is only queued once the download ends, so the test polls for it; the
        // one-element array carries it out of the lambda.
        await(() -> (update[0] = nextStarted(AudioCacheUpdater.class)) != null);
        Robolectric.buildService(AudioCacheUpdater.class, update[0]).create().startCommand(0, 1);
        await(() -> received("DOWNLOADED", "FROM_URI", url));
        // Drops the in-memory map so the assertions below see only what was written to
        // audio_cache.dat.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = app.openFileInput("audio_cache.dat")) {
            saved.readFrom(in);
        }
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
        assertTrue(saved.hasFile(url));
        // The cache that is selected now, other.dat, never records the download.
        assertEquals(CacheItem.CacheStatus.NONE, svc.getStatus(url));
    }

    @Test
    public void failedDownloadReportsItsMessageAsErrorMessage() throws Exception {
        AudioCacheService svc = acs.get();
        // No context serves this path, so the server answers 404 and the error text must contain
        // that code.
        String url = base + "/missing.mp3";
        svc.downloadFile(url, false);
        run(FileDownloader.class);
        await(() -> svc.getStatus(url) == CacheItem.CacheStatus.ERROR);
        assertTrue(broadcasts.stream().anyMatch(i -> (P + "AudioCache.broadcast.ERROR").equals(i.getAction())
                && String.valueOf(i.getStringExtra(P + "extra.ERROR_MESSAGE")).contains("404")));
        // A failed download must leave no file at the cache path.
        assertFalse(new File(svc.getFilePath(url)).exists());
    }

    @Test
    public void cancelWhileDownloadingEndsCancelledWithNoFile() throws Exception {
        AudioCacheService svc = acs.get();
        String url = base + "/slow.mp3";
        // The slow path holds the body after 1000 bytes, so the download is still running when it
        // is cancelled.
        assertTrue(svc.downloadFile(url, false));
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await(() -> svc.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
        String path = svc.getFilePath(url);
        svc.cancelDownload(url);
        // The cancel queues a further FileDownloader start, which is delivered to the already
        // running instance with start id 2.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The release comes only after the cancel is delivered, so the download is still in
        // progress when it is cancelled.
        release.countDown();
        await(() -> svc.getStatus(url) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may remain.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void savedMapLoadedAgainKeepsEachStatus() throws Exception {
        AudioCacheService svc = acs.get();
        svc.selectCache("audio_cache.dat");
        svc.setStatus("http://h/1.mp3", CacheItem.CacheStatus.DOWNLOADED);
        svc.setStatus("http://h/2.mp3", CacheItem.CacheStatus.QUEUED);
        AudioCacheService.saveCacheIfChanged(app, svc);
        run(AudioCacheSaver.class);
        await(() -> received("SAVED", "FILENAME", "audio_cache.dat"));
        // Destroying the service and clearing the registry makes the new service read the map back
        // from the saved file.
        acs.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        acs = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService again = acs.get();
        again.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        await(() -> received("LOADED", "FILENAME", "audio_cache.dat"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, again.getStatus("http://h/1.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, again.getStatus("http://h/2.mp3"));
    }

    @Test
    public void perScreenCacheFileIsMergedOnceAndDeleted() throws Exception {
        // Writes a per-screen cache file in the saved format before any merge starts.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setStatus("http://h/old.mp3", CacheItem.CacheStatus.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Podcast18367_cache.dat", 0)) {
            old.writeTo(out);
        }
        File file = app.getFileStreamPath("Podcast18367_cache.dat");
        AudioCacheService svc = acs.get();
        svc.selectCache("audio_cache.dat");
        svc.mergeCacheFile("Podcast18367_cache.dat");
        ServiceController<AudioCacheLoader> loader = run(AudioCacheLoader.class);
        // Two loader starts are queued here: the first is taken by run, and the second goes to the
        // running loader with start id 2.
        loader.withIntent(nextStarted(AudioCacheLoader.class)).startCommand(0, 2);
        // The merge counts as done once the per-screen file has been loaded and also deleted from
        // the app's files.
        await(() -> received("LOADED", "FILENAME", "Podcast18367_cache.dat") && !file.exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, svc.getStatus("http://h/old.mp3"));

        svc.mergeCacheFile("Podcast18367_cache.dat");
        // Merging the same file a second time must start no loader.
        assertNull(nextStarted(AudioCacheLoader.class));
    }
}
