/*
 * Both public methods build a name from the prefix, a fixed qualifier and a unique qualifier drawn
 * from one shared counter, which is safe to call from several threads.
 */
package com.ibm.torrotix.zos.dataset.util;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names the temporary data sets of a step: the prefix, a qualifier saying what the data set holds
 * and a unique one, e.g. PREFIX.ACTION.T0K3F9Z2.
 */
public final class TempDsnNameHelper {

    private static final int UNIQUE_LENGTH = 7;
    /**
     * Starts from the clock, so runs one after another do not reuse a name, and counts up, so no
     * two calls of one run share one.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis());

    private TempDsnNameHelper() {
        // Nothing to do
    }

    public static String getActionDsnName(String prefix) {
        return newName(prefix, "ACTION");
    }

    public static String getReceiveDataset(String prefix) {
        return newName(prefix, "RECEIVE");
    }

    private static String newName(String prefix, String kind) {
        // The counter is written in base 36 and upper-cased. Current millisecond values give eight
        // digits, for example 78364164096 becomes "10000000".
        String unique = Long.toString(SEQUENCE.getAndIncrement(), Character.MAX_RADIX).toUpperCase(Locale.ROOT);
        // Only the last seven digits are kept, so "10000000" yields T0000000. T plus seven
        // characters makes an eight-character qualifier, and the suffix repeats only after 36^7
        // increments.
        return prefix + "." + kind + ".T" + unique.substring(unique.length() - UNIQUE_LENGTH);
    }
}
