/*
 * Parses HFS mapping text, one "source,target" pair per line, into maps from a source directory to
 * exactly one target directory. Both sides get a leading "/" when it is missing. Sources with * or
 * % are stored under the regular expression from MappingHelper, and the rest are stored literally.
 * A second mapping for the same normalised source throws InvalidMappingException. from constructs
 * the object and loads it at once.
 */
package com.torrotix.air.plugin.command.version.mappings;

import com.ibm.torrotix.zos.common.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HFS Mapper
 */
public class HfsMapper {

    private static final String FILE_SEPARATOR = "/";

    private final Map<String, String> srcTargetMapWithoutRegEx = new HashMap<>();
    /**
     * A HashMap's iteration order is undefined, so any scan that takes the first matching pattern
     * depends on how the keys are ordered there.
     */
    private final Map<String, String> srcTargetMapWithRegEx = new HashMap<>();
    private final String hfsMapping;

    private HfsMapper(String hfsMapping) {
        this.hfsMapping = hfsMapping;
    }

    public static HfsMapper from(String hfsMapping) {
        HfsMapper hfsMapper = new HfsMapper(hfsMapping);
        hfsMapper.loadMappingIntoMaps();
        return hfsMapper;
    }

    /**
     * Lines are trimmed and blank ones skipped, so empty input yields two empty maps.
     */
    private void loadMappingIntoMaps() {
        List<String> hfsMappingPairs = StringHelper.getLines(hfsMapping);

        for (String pair : hfsMappingPairs) {
            pair = pair.trim();
            if (pair.isEmpty()) {
                continue;
            }

            loadPairIntoMap(pair);
        }
    }

    private void loadPairIntoMap(String pair) {
        // Trailing empty parts are dropped by split, so "src," fails the two-part check, while
        // "src, " passes and leaves an empty target.
        String[] onePair = pair.split(",");

        if (onePair.length != 2) {
            throw new InvalidMappingException("The format of " + pair + " HFS mapping field is incorrect!");
        }

        // trim the source and target
        String src = onePair[0].trim();
        String target = onePair[1].trim();

        // validate if source container is empty
        if (src.isEmpty()) {
            throw new InvalidMappingException("Missing source directory in HFS mapping - " + pair);
        }

        // if the first char in a source dir aka "src" is file separator
        // /, keep the src as-is, otherwise, append a separator /
        String fromDir = src.startsWith(FILE_SEPARATOR) ? src : FILE_SEPARATOR + src;
        String toDir = target.startsWith(FILE_SEPARATOR) ? target : FILE_SEPARATOR + target;

        if (MappingHelper.containsWildcardCharacter(fromDir)) {
            loadIntoMapWithWildcard(fromDir, toDir);
        } else {
            loadIntoMapWithoutWildcard(fromDir, toDir);
        }
    }

    private void loadIntoMapWithWildcard(String fromDir, String toDir) {
        // Duplicates are detected on the converted key, for example "/app*" stored as "/app.*".
        String wildcardExpressKey = MappingHelper.convertWildcardsToRegularExp(fromDir);
        if (srcTargetMapWithRegEx.containsKey(wildcardExpressKey)) {
            // substring(1) drops the leading "/" so the message names the container as typed,
            // apart from a slash the user wrote.
            throw new InvalidMappingException("Found more than one mapping for '" + fromDir.substring(1) + "' container in HFS mappings");
        } else {
            srcTargetMapWithRegEx.put(wildcardExpressKey, toDir);
        }
    }

    private void loadIntoMapWithoutWildcard(String fromDir, String toDir) {
        // if we already have a mapping for this "src", throw exception
        if (srcTargetMapWithoutRegEx.containsKey(fromDir)) {
            throw new InvalidMappingException("Found more than one mapping for '" + fromDir.substring(1) + "' container in HFS mappings");
        } else {
            srcTargetMapWithoutRegEx.put(fromDir, toDir);
        }
    }

    public Map<String, String> getSrcTargetMapWithoutRegEx() {
        return srcTargetMapWithoutRegEx;
    }

    public Map<String, String> getSrcTargetMapWithRegEx() {
        return srcTargetMapWithRegEx;
    }
}
