package net.calsazo.nabilalawadhyqisasMp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final List<Object> calls = new ArrayList<>();
    private final OnTaskCompleted listener = new OnTaskCompleted() {
        @Override
        public void onTaskCompleted(MetadataInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }

        @Override
        public void onTrackDetails(TrackDetails details) {
            calls.add(details);
        }
    };
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves page as /7.html to browser-like clients, and audio bytes to the others. */
    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = (agent != null && agent.contains("Mozilla") ? page : "ID3\u0003")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void statsAreParsedFromTheServersPage() throws Exception {
        String url = serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,7,100,5,128,Band - Song, Part 1</body></html>");
        RingtoneDownloadTask task = new RingtoneDownloadTask(listener);
        task.execute(url);
        finish(task);

        assertEquals(1, calls.size());
        MetadataInfo info = (MetadataInfo) calls.get(0);
        assertEquals(Arrays.asList(3, 1, 7, 100, 5, 128), Arrays.asList(info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, Part 1", info.getSongTitle());
    }

    @Test
    public void refusingServerGivesErrorThenEmpty() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/live";
        RingtoneDownloadTask task = new RingtoneDownloadTask(listener);
        task.execute(url);
        finish(task);

        assertEquals(2, calls.size());
        assertEquals(url + " -1", calls.get(0));
        assertSame(MetadataInfo.empty(), calls.get(1));
    }

    @Test
    public void unreadablePageGivesErrorThenEmpty() throws Exception {
        String url = serve("<html><body>offline</body></html>");
        RingtoneDownloadTask task = new RingtoneDownloadTask(listener);
        task.execute(url);
        finish(task);

        assertEquals(Arrays.asList(url + " -3", MetadataInfo.empty()), calls);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor tagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1);
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(),
                tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stories");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        AssetInfoTask task = new AssetInfoTask(listener);
        task.execute(tagged);
        finish(task);
        AssetInfoTask untagged = new AssetInfoTask(listener);
        untagged.execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1));
        finish(untagged);

        assertEquals(2, calls.size());
        TrackDetails details = (TrackDetails) calls.get(0);
        assertEquals(Arrays.asList("Reciter", "Stories", "2015"),
                Arrays.asList(details.artist, details.album, details.year));
        assertNull(calls.get(1));
    }

    @Test
    public void cancelledTaskCallsNobody() throws Exception {
        RingtoneDownloadTask task = new RingtoneDownloadTask(listener);
        task.execute(serve("1,1,1,10,1,64,Song</body>"));
        task.get();
        task.cancel(true);
        finish(task);

        assertTrue(calls.isEmpty());
    }
}
