/*
 * Turns multi-line name=value text into a map that keeps the names in input order.
 */
package com.ibm.torrotix.zos.generate.artifact.info.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomPropertiesParser {

    private CustomPropertiesParser() {
        // Nothing to do
    }

    /**
     * Reads name=value lines; names and values are trimmed, blank lines skipped, and the value is
     * all after the first '='. A line without '=' is an input error.
     */
    public static Map<String, String> parseIntoMap(String lines) {
        Map<String, String> properties = new LinkedHashMap<>();
        // Splits on \n or \r\n, so Windows line endings leave no stray \r; the input must be
        // non-null.
        for (String line : lines.split("\\r?\\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int equals = line.indexOf('=');
            // Index 0 would mean an empty name, so "=x" is rejected just like a line with no '='.
            if (equals < 1) {
                throw new IllegalArgumentException("Custom property '" + line.trim() + "' is not in the form name=value");
            }
            // Later lines replace earlier ones with the same name, and "a=b=c" maps a to "b=c".
            properties.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
        return properties;
    }
}
