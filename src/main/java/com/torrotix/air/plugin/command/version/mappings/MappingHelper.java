package com.torrotix.air.plugin.command.version.mappings;

import java.util.Map;

/**
 * Mapping Helper that converts wildcards to regExp.
 * Mapping Helper converts:
 * 1. * -> .* (match zero-or-more of any characters)
 * 2. % -> . (match any single character)
 * 3. . -> \. (escaped period)
 */
public final class MappingHelper {

    private static final String ASTERISK = "*";
    private static final String PERCENT_SIGN = "%";
    private static final String PERIOD = ".";
    private static final String REGEX_ANY_CHARACTER = ".";
    private static final String REGEX_ESCAPED_PERIOD = "\\.";
    private static final String REGEX_ZERO_OR_MORE_OF_ANY_CHARACTER = REGEX_ANY_CHARACTER + '*';

    private MappingHelper() { }

    /**
     * Only * and % count as wildcards. A period alone keeps a source literal.
     */
    public static boolean containsWildcardCharacter(String str) {
        return str.contains(ASTERISK) || str.contains(PERCENT_SIGN);
    }

    /**
     * Periods are escaped first; otherwise the dots added for * and % would be escaped as well.
     * For example, "A.*" becomes "A\..*" and "B%" becomes "B.".
     */
    public static String convertWildcardsToRegularExp(String str) {
        return str.replace(PERIOD, REGEX_ESCAPED_PERIOD)
                  .replace(ASTERISK, REGEX_ZERO_OR_MORE_OF_ANY_CHARACTER)
                  .replace(PERCENT_SIGN, REGEX_ANY_CHARACTER);
    }

    /**
     * The target of the source's literal mapping, else of the first wildcard mapping it matches.
     */
    public static <T> T findTarget(String source, Map<String, T> literalMap, Map<String, T> regExMap) {
        if (literalMap.containsKey(source)) {
            return literalMap.get(source);
        }
        for (Map.Entry<String, T> entry : regExMap.entrySet()) {
            if (source.matches(entry.getKey())) {
                return entry.getValue();
            }
        }
        throw new InvalidMappingException("No mapping found for container " + source);
    }

}
