package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time and download-size texts for the screens.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatMillis(long milliseconds) {
        long seconds = Math.max(0L, milliseconds) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }

    /** Seconds (e.g. an item's duration) in the same form; 125 gives "2:05". */
    public static String formatSeconds(long seconds) {
        return formatMillis(seconds * 1000L);
    }

    /** The format (two %s: done and total) filled with the byte sizes as text. */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** The format (one %s) filled with the bytes done, for a download of unknown size. */
    public static String formatProgress(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** Bytes as whole kilobytes, for a ProgressBar's int values. */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024L);
    }
}
