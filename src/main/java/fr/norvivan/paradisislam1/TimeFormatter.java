/*
 * Clamps negative input to zero and drops partial seconds, so 61999 ms gives "1:01" and -5 gives
 * "0:00".
 */
package fr.norvivan.paradisislam1;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", the way the player shows positions ("0:00"). */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
