/*
 * Fetches the 7.html stats page from the stream's own host and port in the background, strips its
 * tags and parses seven comma-separated fields into a MetadataInfo. On any failure it returns null
 * and records an error code. onPostExecute then calls onError with the stream URL and that code,
 * and passes an empty MetadataInfo to onTaskCompleted, so the listener still gets a completion
 * call.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's stats from its server's 7.html page (scheme://host:port/7.html).
 */
public class RingtoneDownloadTask extends PlaylistProgressTask<String, MetadataInfo> {

    /** The server cannot be reached or gives no page. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The page holds no stats. */
    public static final int ERROR_UNREADABLE = -3;

    private String url;
    private int errorCode;

    public RingtoneDownloadTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept, and the path and query
            // are replaced. A stream on port 8000 at /live yields the same host and port with path
            // /7.html, and a URL without a port passes -1, which selects the default port.
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            try {
                // The server sends the stream itself, not the page, to clients other than browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_UNREACHABLE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        // current,status,peak,max,unique,bitrate,song title; the title may hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // The split limit of 7 keeps commas in the title inside the last field: 1,1,5,100,3,128,A,
        // B gives seven fields with "A, B" as the title, while a page with fewer parts is
        // rejected.
        if (fields.length < 7) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
        try {
            // A non-numeric value in any of the first six fields rejects the whole page rather
            // than leaving it partly filled.
            return new MetadataInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(MetadataInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = MetadataInfo.empty();
        }
        listener.onTaskCompleted(info);
    }

    /**
     * Reads the whole body as UTF-8 and closes the stream even when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
