/*
 * Tests each screen's playlist manager service by calling onHandleIntent directly, through
 * reflection, with EXPAND, SAVE and LOAD intents, then reading the status each call writes to that
 * screen's shared preferences. Each manager class keeps its current playlist in a static Playlist
 * field, found by type. The test sets, clears and reads that field between steps. A local server
 * on port 8000 serves files from the stubs folder unless something already holds the port.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen's playlist manager refreshes a playlist: EXPAND of a podcast feed served from
 * stubs/podcast-host on localhost:8000 (the port the track arrays name), SAVE, then LOAD.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P prefixes class, action and preference-file names. X prefixes every intent extra key.
     */
    private static final String P = "net.calsazo.nabilalawadhyqisasMp3.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Each entry must have a matching <name>_PlaylistManager class, which is loaded by reflection.
     */
    private static final String[] SCREENS = {"Audio315285", "Podcast18367", "Podcast18368", "Podcast28750",
            "Podcast28751", "Podcast28752", "Podcast28753"};

    private Application app;
    private HttpServer server;

    /**
     * A podcast host already serving the folder on that port (README's command) is used as it is.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try {
            // Binds only the loopback address, on the fixed port that the resource track URLs use.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        } catch (BindException e) {
            // On BindException, server stays null, so tearDown skips the stop and whatever already
            // holds the port answers the requests.
            return;
        }
        server.createContext("/", ex -> {
            // Maps the request path into the stubs/podcast-host folder. A path that is not a
            // regular file gets 404.
            File file = new File("stubs/podcast-host" + ex.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // In this HttpServer a length of -1 means no body while 0 means chunked, so an empty
            // or missing file is sent as -1.
            ex.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void expandSaveAndLoadGiveEachStatus() throws Exception {
        for (String screen : SCREENS) {
            // The service is created through Robolectric so it has a context. Because
            // onHandleIntent is then called on the test thread, each step's status is written
            // before the next assertion reads it.
            Class<? extends IntentService> managerClass =
                    Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
            IntentService manager = Robolectric.buildService(managerClass).create().get();
            Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Field current = playlistField(managerClass);
            // Seeds the static field with an empty playlist built from the screen's own id and
            // title before EXPAND runs.
            current.set(null, new Playlist.PlaylistBuilder(screen + "/podcast_playlist_1", screen).build());
            String file = screen + "_playlist.json";

            Intent expand = action(screen, "EXPAND", managerClass);
            // Every screen is given the same Podcast18367 track arrays, so each one expands to two
            // entries.
            expand.putExtra(X + "FILES_RES_ID", R.array.Podcast18367_track_files);
            expand.putExtra(X + "TITLES_RES_ID", R.array.Podcast18367_track_titles);
            expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast18367_track_descriptions);
            expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast18367_track_types);
            handle.invoke(manager, expand);
            assertEquals(screen, PlaylistStatus.EXPANDED, status(screen));
            Playlist expanded = (Playlist) current.get(null);
            assertEquals(screen, 2, expanded.size());

            handle.invoke(manager, action(screen, "SAVE", managerClass).putExtra(X + "FILENAME", file));
            assertEquals(screen, PlaylistStatus.SAVED, status(screen));

            // Clearing the field proves that the LOAD below fills it from the file, not from the
            // expanded object.
            current.set(null, null);
            // 60000 ms is far above the time since the save, so the load reports FRESH.
            handle.invoke(manager, load(screen, managerClass, file, 60000L));
            assertEquals(screen, PlaylistStatus.FRESH, status(screen));
            Playlist loaded = (Playlist) current.get(null);
            assertNotNull(screen, loaded);
            assertEquals(screen, expanded.id, loaded.id);
            assertEquals(screen, expanded.items, loaded.items);

            // Sleeping 20 ms makes the file older than the 10 ms max age of the next load, which
            // then reports STALE.
            Thread.sleep(20);
            handle.invoke(manager, load(screen, managerClass, file, 10L));
            assertEquals(screen, PlaylistStatus.STALE, status(screen));
            handle.invoke(manager, load(screen, managerClass, "missing.json", 60000L));
            assertEquals(screen, PlaylistStatus.NOT_FOUND, status(screen));
        }
    }

    /**
     * Returns the first static field whose declared type is exactly Playlist, made accessible. If
     * the class has none, the test fails.
     */
    private static Field playlistField(Class<?> managerClass) {
        for (Field field : managerClass.getDeclaredFields()) {
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError("no static playlist in " + managerClass);
    }

    private Intent action(String screen, String name, Class<?> managerClass) {
        // Action names are per screen, and the explicit class sends the intent to that manager.
        return new Intent(P + screen + ".PlaylistManager.action." + name, null, app, managerClass);
    }

    private Intent load(String screen, Class<?> managerClass, String file, long maxAge) {
        return action(screen, "LOAD", managerClass).putExtra(X + "FILENAME", file)
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * If no status was written, valueOf is given the fallback UNKNOWN.
     */
    private PlaylistStatus status(String screen) {
        return PlaylistStatus.valueOf(app.getSharedPreferences(P + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }
}
