/*
 * Turns a millisecond count into a clock-style string, dropping the milliseconds, clamping
 * negatives to zero and using Locale.US so the digits are always ASCII.
 */
package com.zenrino.onlinemusdic2018;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // For example, 3725000 ms is 3725 s and formats as 1:02:05, while 65999 ms is 65 s and
        // formats as 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
