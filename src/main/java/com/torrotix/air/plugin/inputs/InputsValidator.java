/*
 * Static checks that inputs go through before use; each one throws an unchecked exception carrying
 * a readable message instead of returning a flag.
 */
package com.torrotix.air.plugin.inputs;

import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;

public final class InputsValidator {

    private static final int MAX_DSN_LENGTH = 44;
    /**
     * TempDsnNameHelper appends two qualifiers to the prefix, ".KIND.Tnnnnnnn", at most 18
     * characters with their periods.
     */
    private static final int TEMP_DSN_SUFFIX_LENGTH = 18;

    private InputsValidator() {
        // Nothing to do
    }

    public static void checkIfEmpty(String value, String label) {
        if (value == null || value.isEmpty()) {
            throw new MissingInputException(label + " cannot be empty.");
        }
    }

    public static void checkDsnPrefixLength(String dsnPrefix) {
        // The limit is 44 minus 18, so a prefix of up to 26 characters passes and one of 27 fails,
        // which keeps the full temporary name within 44.
        if (dsnPrefix.length() > MAX_DSN_LENGTH - TEMP_DSN_SUFFIX_LENGTH) {
            throw new InvalidInputException("Temporary data set prefix " + dsnPrefix + " is longer than "
                    + (MAX_DSN_LENGTH - TEMP_DSN_SUFFIX_LENGTH) + " characters.");
        }
    }
}
