package net.calsazo.nabilalawadhyqisasMp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads feed dates (RFC-822 and ISO-8601 forms) and track metadata dates and years.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyyMMdd'T'HHmmss.SSS'Z'",
            "yyyyMMdd'T'HHmmss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /**
     * @return the date, or null when the text is null or matches none of the known forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole text must be used, so "2010-05-01" is not read as the year 2010.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
