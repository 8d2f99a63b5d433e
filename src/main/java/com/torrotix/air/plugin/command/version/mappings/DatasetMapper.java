/*
 * Parses dataset mapping text, one "source,target" pair per line, into two insertion-ordered maps
 * from source to a target set. Literal sources go in one map. Sources with * or % go in the other,
 * keyed by the regular expression that MappingHelper builds from them. from constructs the object
 * and loads it at once. Repeated sources add targets, and the getters return the live maps.
 */
package com.torrotix.air.plugin.command.version.mappings;

import com.ibm.torrotix.zos.common.util.StringHelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the dataset and store it in a map.
 */
public class DatasetMapper {

    /**
     * Keys are converted patterns, for example "USER.*.LOAD" stored as "USER\..*\.LOAD".
     */
    private final Map<String, Set<String>> srcTargetMapWithRegEx = new LinkedHashMap<>();
    private final Map<String, Set<String>> srcTargetMapWithoutRegEx = new LinkedHashMap<>();
    private final String datasetMapping;

    private DatasetMapper(String datasetMapping) {
        this.datasetMapping = datasetMapping;
    }

    public static DatasetMapper from(String datasetMapping) {
        DatasetMapper datasetMapper = new DatasetMapper(datasetMapping);
        datasetMapper.loadMappingIntoMaps();
        return datasetMapper;
    }

    /**
     * Lines are trimmed and blank ones skipped, so empty or whitespace-only input leaves both maps
     * empty.
     */
    private void loadMappingIntoMaps() {
        List<String> mappingPairs = StringHelper.getLines(this.datasetMapping);

        for (String mappingPair : mappingPairs) {
            mappingPair = mappingPair.trim();

            // skip any empty line on mapping field
            if (mappingPair.isEmpty()) {
                continue;
            }

            loadPairIntoMap(mappingPair);
        }
    }

    private void loadPairIntoMap(String mappingPair) {
        // String.split drops trailing empty parts, so "A.B," gives one part and fails; "A.B,C,D"
        // gives three and fails. "A.B, " gives two parts and keeps an empty target.
        String[] onePair = mappingPair.split(",");

        // validate if the field is in correct format
        if (onePair.length != 2) {
            throw new InvalidMappingException("Dataset Mapping is incorrect - " + mappingPair);
        }

        String source = onePair[0].trim();
        String target = onePair[1].trim();

        // validate if source container is empty
        if (source.isEmpty()) {
            throw new InvalidMappingException("Missing source dataset in Dataset Mapping - " + mappingPair);
        }

        // A source holding * or % goes to the regex map; any other source is stored literally.
        if (MappingHelper.containsWildcardCharacter(source)) {
            loadMappingIntoMapWithWildcard(source, target);
        } else {
            loadMappingIntoMapWithoutWildcard(source, target);
        }
    }

    /**
     * Example: lines "A.B,X" and "A.B,Y" give A.B mapped to [X, Y]; a repeated "A.B,X" changes
     * nothing, because the set ignores duplicates.
     */
    private void loadMappingIntoMapWithoutWildcard(String source, String target) {
        if (srcTargetMapWithoutRegEx.containsKey(source)) {
            srcTargetMapWithoutRegEx.get(source).add(target);
        } else {
            srcTargetMapWithoutRegEx.put(source, getNewSetWith(target));
        }
    }

    private void loadMappingIntoMapWithWildcard(String source, String target) {
        String sourceWithRegularExp = MappingHelper.convertWildcardsToRegularExp(source);
        if (srcTargetMapWithRegEx.containsKey(sourceWithRegularExp)) {
            srcTargetMapWithRegEx.get(sourceWithRegularExp).add(target);
        } else {
            srcTargetMapWithRegEx.put(sourceWithRegularExp, getNewSetWith(target));
        }
    }

    private Set<String> getNewSetWith(String target) {
        Set<String> targets = new LinkedHashSet<>();
        targets.add(target);
        return targets;
    }

    /**
     * Returns the internal map itself, so changes made by a caller show up in this mapper.
     */
    public Map<String, Set<String>> getSrcTargetMapWithRegEx() {
        return srcTargetMapWithRegEx;
    }

    public Map<String, Set<String>> getSrcTargetMapWithoutRegEx() {
        return srcTargetMapWithoutRegEx;
    }
}
