/*
 * Issues increasing codes from a single process-wide counter shared by all threads.
 */
package fr.norvivan.paradisislam1;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents whose
 * intents differ only in their extras stay apart. The codes start from the clock, so a code of an
 * earlier run of the app is not handed out again soon.
 */
public class RequestCodeGenerator {
    /**
     * The millisecond clock is cut to an int, so the first code may be negative, and the counter
     * wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger nextCode = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
