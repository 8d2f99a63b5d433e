/*
 * Turns the HFS target input into mapping text. An empty value or one with a comma passes
 * unchanged, and a bare directory such as /u/app becomes the single wildcard line *,/u/app.
 */
package com.torrotix.air.plugin.inputs;

public final class HfsMappingHelper {

    private static final String PAIR_SEPARATOR = ",";
    private static final String ANY_DIRECTORY = "*";

    private HfsMappingHelper() {
        // Nothing to do
    }

    /**
     * The HFS target input is either the "source,target" lines HfsMapper reads, or one target
     * directory that every source directory maps to.
     */
    public static String determineMapping(String hfsTargetDir) {
        if (hfsTargetDir.isEmpty() || hfsTargetDir.contains(PAIR_SEPARATOR)) {
            return hfsTargetDir;
        }
        return ANY_DIRECTORY + PAIR_SEPARATOR + hfsTargetDir;
    }
}
