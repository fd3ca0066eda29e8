/*
 * Formats and parses timestamps with two shared Japanese-locale formatters, and builds IDs from
 * the current time.
 */
package app.camera.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class TimeUtils {

    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
    public static final DateFormat idFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);

    /**
     * Returns a 17-digit timestamp to the millisecond plus one random digit 0 to 9, so two calls
     * in the same millisecond can still collide.
     */
    public static String generateUniqueId() {
        long random = Math.round(new Random().nextDouble() * 9l);
        Date date = new Date();
        return idFormat.format(date) + random;
    }
    public static String formatNow(){
        return dateTimeFormat.format(new Date());
    }
    /**
     * When text doesn't start with the yyyy/MM/dd HH:mm:ss pattern, prints the stack trace and
     * returns null.
     */
    public static Date parseDateTime(String text) {
        Date date = null;
        try {
            date = dateTimeFormat.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
