package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the screens under Robolectric, which only records the services an
 * app binds and starts: it binds the app's AudioService and AudioCacheService, runs every service
 * the screens start, gives each played URL two seconds of media, and can serve
 * stubs/podcast-host on localhost:8000 (the port the track arrays name).
 */
final class ScreenHost {

    private static final String P = "net.calsazo.nabilalawadhyqisasMp3.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private int startId;

    ScreenHost() {

        // A fresh device: no receiver of an earlier test's screens hears this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // nor finds the playlists and cache maps that an earlier test's process kept in statics
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        for (Class<?> manager : new Class<?>[] {Audio315285_PlaylistManager.class,
                Podcast18367_PlaylistManager.class, Podcast18368_PlaylistManager.class,
                Podcast28750_PlaylistManager.class, Podcast28751_PlaylistManager.class,
                Podcast28752_PlaylistManager.class, Podcast28753_PlaylistManager.class}) {
            for (java.lang.reflect.Field field : manager.getDeclaredFields()) {
                if (field.getType() == Playlist.class) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(audio.get(), P + "audio.action.START", P + "audio.action.PLAY");
        bind(cache.get(), P + "AudioCache.action.START");
    }

    private void bind(Service service, String... actions) {

        ComponentName name = new ComponentName(app, service.getClass());
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service.onBind(intent));
        }
    }

    /**
     * Serves stubs/podcast-host on localhost:8000 unless something (the podcast host) already does.
     */
    static void servePodcastHost() throws IOException {

        File root = new File("stubs/podcast-host");
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
            server.createContext("/", exchange -> {
                File file = new File(root, exchange.getRequestURI().getPath());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        } catch (BindException e) {
            // Already served
        }
    }

    /**
     * Runs the services started so far and the main looper.
     */
    @SuppressWarnings("unchecked")
    void pump() {

        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    Robolectric.buildService((Class<Service>) Class.forName(name), intent)
                            .create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pumps until the condition holds, for at most thirty seconds.
     */
    void await(String what, BooleanSupplier condition) {

        long end = System.currentTimeMillis() + 30000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Builds the view's context menu as a long press does and picks the action's item: list
     * menus carry the action in the item's group, episode menus in its id.
     */
    static boolean pickContextItem(Activity activity, View view, int action) {

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == action || (item.getGroupId() == 0 && item.getItemId() == action)) {
                return activity.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Hands the downloader requests started so far to one FileDownloader, the last (the cancel)
     * first: on a device a cancel that comes mid-download reaches the running downloader, while
     * pump starts each request in a new one.
     */
    void cancelBeforeDownload() {

        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
            started.add(0, intent);
        }
        for (Intent request : started) {
            downloader.withIntent(request).startCommand(0, ++startId);
        }
    }

    /**
     * Selects a list row's context action directly, for the actions a screen's menu keeps hidden
     * behind its first-commit flags.
     */
    static void selectContextItem(Activity activity, int action, int row) {

        assertTrue(activity.onContextItemSelected(new ContextMenuBuilder(activity).add(action, row, 0, "")));
    }

    /**
     * Measures and lays the view out on a 360x640 screen, so that a list makes its rows.
     */
    static void layOut(View view) {

        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 640);
    }

    /**
     * The texts of the list's row as it shows now.
     */
    static String rowTexts(RecyclerView list, int row) {

        list.getAdapter().notifyDataSetChanged();
        layOut(list);
        return texts(list.getChildAt(row)).toString();
    }

    /**
     * The texts of the shown TextViews under the view.
     */
    static List<String> texts(View view) {

        List<String> result = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
