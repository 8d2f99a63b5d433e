/*
 * Turns a JSON array of overlapping artifact names into RiskyArtifact entries for rollback, split
 * into MVS data sets and HFS directories. A name containing "/" counts as HFS; any other name is a
 * data set with an optional "(member)" suffix. Each public entry point first groups names into a
 * container-to-resources map, then checks every container against a source-to-target mapping. The
 * MVS path shortens both sides with StringHelper using the same qualifier count so that their keys
 * line up. Any container without a mapping entry aborts the whole call with
 * IllegalArgumentException.
 */
package com.torrotix.air.plugin.command.version.rollback;

import com.ibm.torrotix.zos.common.util.StringHelper;
import com.ibm.torrotix.zos.xml.utils.common.ContainerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RiskyArtifactHelper {

    private static final String DIRECTORY_SEPARATOR = "/";

    /**
     * Both maps must be shortened with the same ignoreHlqLength, or the lookups in
     * generateRiskyArtifactsForMvs miss and throw.
     */
    static List<RiskyArtifact> getMvsTargetContainerResourceForRiskyArtifacts(JSONArray riskyArtifacts, Map<String, List<String>> srcTargetDatasetMapping, int ignoreHlqLength) throws JSONException {
        Map<String, Set<String>> riskyDatasetMemberMappingIgnoringHlq = convertOverlapArtifactsToDatasetMemberMapIgnoringHlq(riskyArtifacts, ignoreHlqLength);
        Map<String, List<String>> srcTargetDatasetMappingIgnoringHlq = removeHlqFromSrcTargetMap(srcTargetDatasetMapping, ignoreHlqLength);

        return generateRiskyArtifactsForMvs(riskyDatasetMemberMappingIgnoringHlq, srcTargetDatasetMappingIgnoringHlq);
    }

    /**
     * HFS names are not shortened, so the keys of srcTargetHfsMapping must match the directory
     * parts exactly.
     */
    static List<RiskyArtifact> getHfsTargetContainerResourceForRiskyArtifacts(JSONArray riskyArtifacts, Map<String, List<String>> srcTargetHfsMapping) throws JSONException {
        Map<String, Set<String>> riskyDirectoryFileMap = convertOverlapArtifactsToDirectoryFileMap(riskyArtifacts);
        return generateRiskyArtifactsForHfs(riskyDirectoryFileMap, srcTargetHfsMapping);
    }

    private static HashMap<String, List<String>> removeHlqFromSrcTargetMap(Map<String, List<String>> srcTargetDatasetMap, int ignoreHlqLength) {
        HashMap<String, List<String>> trimmedKeyValues = new HashMap<>();
        srcTargetDatasetMap.forEach((key, values) -> {
            String trimmedDataset = StringHelper.getDatasetNamePostIgnoringHlq(key, ignoreHlqLength);
            // Different full names can shorten to the same key; their target lists are merged
            // under it.
            if (trimmedKeyValues.containsKey(trimmedDataset)) {
                trimmedKeyValues.get(trimmedDataset).addAll(values);
            } else {
                trimmedKeyValues.put(trimmedDataset, values);
            }
        });
        return trimmedKeyValues;
    }


    /**
     * Maps each source container to every target it is mapped to. Targets reached from several
     * sources become one entry. For example, A with {M1} and B with {M2}, both mapped to T, give
     * one PDS entry T holding {M1, M2}.
     */
    private static List<RiskyArtifact> generateRiskyArtifactsForMvs(Map<String, Set<String>> riskyArtifactsMap, Map<String, List<String>> containerMapping) {
        List<RiskyArtifact> riskyArtifacts = new ArrayList<>();

        for (String riskyArtifactContainer : riskyArtifactsMap.keySet()) {
            if (containerMapping.containsKey(riskyArtifactContainer)) {
                for (String targetContainer : containerMapping.get(riskyArtifactContainer)) {
                    // A source with no members is treated as a whole sequential data set; one with
                    // members is a PDS.
                    ContainerType containerType = riskyArtifactsMap.get(riskyArtifactContainer).isEmpty()
                            ? ContainerType.SEQUENTIAL : ContainerType.PDS;
                    RiskyArtifact riskyArtifact = new RiskyArtifact(targetContainer, containerType);
                    // The lookup matches on name and type only, so one target reached as both
                    // SEQUENTIAL and PDS yields two separate entries.
                    int index = riskyArtifacts.indexOf(riskyArtifact);
                    if (index == -1 ) {           /* When duplicate of target data set is not present on one of the source data set */
                        Set<String> resources = riskyArtifactsMap.get(riskyArtifactContainer);
                        if (resources.isEmpty()) {
                            // A sequential entry carries no resources.
                            riskyArtifacts.add(new RiskyArtifact(targetContainer, ContainerType.SEQUENTIAL));

                        } else {
                            riskyArtifact.addResources(resources);
                            riskyArtifacts.add(riskyArtifact);
                        }
                    } else {
                        // The stored instance is reused so that its resources accumulate across
                        // sources.
                        riskyArtifact = riskyArtifacts.get(index);
                        riskyArtifact.addResources(riskyArtifactsMap.get(riskyArtifactContainer));
                    }
                }
            } else {
                // Throwing here discards any entries already built for other containers.
                throw new IllegalArgumentException("Missing container mapping for risky artifact - " + riskyArtifactContainer);
            }
        }
        return riskyArtifacts;
    }

    /**
     * The key must be present in containerMapping, but its target list is never read. Each entry
     * is named after the source directory itself.
     */
    private static List<RiskyArtifact> generateRiskyArtifactsForHfs(Map<String, Set<String>> riskyArtifactsMap, Map<String, List<String>> containerMapping) {
        List<RiskyArtifact> riskyArtifacts = new ArrayList<>();

        for (String riskyArtifactContainer : riskyArtifactsMap.keySet()) {
            if (containerMapping.containsKey(riskyArtifactContainer)) {
                RiskyArtifact riskyArtifact = new RiskyArtifact(riskyArtifactContainer, ContainerType.DIRECTORY);
                riskyArtifact.addResources(riskyArtifactsMap.get(riskyArtifactContainer));
                riskyArtifacts.add(riskyArtifact);

            } else {
                throw new IllegalArgumentException("Missing container mapping for risky artifact - " + riskyArtifactContainer);
            }
        }
        return riskyArtifacts;
    }

    /**
     * Skips HFS names. Members of the same shortened data set are collected in first-seen order,
     * and duplicate members collapse in the set.
     */
    private static HashMap<String, Set<String>> convertOverlapArtifactsToDatasetMemberMapIgnoringHlq(JSONArray overlappingArtifacts, int ignoreQualifierLength) throws JSONException {
        HashMap<String, Set<String>> datasetMemberMap = new HashMap<>();

        for (int i = 0; i < overlappingArtifacts.length(); i++) {
            JSONObject overlapArtifact = overlappingArtifacts.getJSONObject(i);
            String name = overlapArtifact.getString("name");
            if (!isHfs(name)) {
                String datasetMemberIgnoringHlq = StringHelper.getDatasetNamePostIgnoringHlq(name, ignoreQualifierLength);
                String[] datasetMember = splitDatasetString(datasetMemberIgnoringHlq);

                String dataset = datasetMember[0];
                // With no parenthesised member, the data set still gets an entry with an empty
                // set, which later marks it as sequential.
                String member = (datasetMember.length == 2) ? datasetMember[1] : null;

                if (!datasetMemberMap.containsKey(dataset)) {
                    Set<String> members = new LinkedHashSet<>();

                    if (member != null) {
                        members.add(member);
                    }
                    datasetMemberMap.put(dataset, members);
                } else {
                    if (member != null) {
                        datasetMemberMap.get(dataset).add(member);
                    }
                }
            }
        }
        return datasetMemberMap;
    }

    /**
     * Skips names without "/". Files are grouped under their parent directory in first-seen order.
     */
    private static HashMap<String, Set<String>> convertOverlapArtifactsToDirectoryFileMap(JSONArray overlappingArtifacts) throws JSONException {
        HashMap<String, Set<String>> directoryFileMap = new HashMap<>();

        for (int i = 0; i < overlappingArtifacts.length(); i++) {
            JSONObject overlapArtifact = overlappingArtifacts.getJSONObject(i);
            String name = overlapArtifact.getString("name");
            if (isHfs(name)) {
                // Only names containing "/" reach here, so the split always finds a separator.
                String[] directoryFile = splitOnLastSlash(name);
                String directory = directoryFile[0];
                String file = directoryFile[1];

                if (directoryFileMap.containsKey(directory)) {
                    if (file != null) {
                        directoryFileMap.get(directory).add(file);
                    }
                } else {
                    Set<String> files = new LinkedHashSet<>();
                    if (file != null) {
                        files.add(file);
                    }
                    directoryFileMap.put(directory, files);
                }
            }
        }
        return directoryFileMap;
    }

    //Split Dataset String
    private static String[] splitDatasetString(String datasetWithMember) {
        // Uses the first "(" and the first ")" in the name.
        int start = datasetWithMember.indexOf('(');
        int end = datasetWithMember.indexOf(')');

        // For "APP.COBOL(PROG1)" start is 9 and end is 15, giving ["APP.COBOL", "PROG1"]. A
        // missing or reversed pair returns the whole string as a single element.
        if (start != -1 && end != -1 && end > start) {
            String dataset = datasetWithMember.substring(0, start);
            String member = datasetWithMember.substring(start + 1, end);

            return new String[]{dataset, member};
        } else {
            return new String[]{datasetWithMember};
        }
    }

    // Split on last slash
    private static String[] splitOnLastSlash(String input) {
        // For "/u/app/file.txt" this gives ["/u/app", "file.txt"]. For "/file.txt" the directory
        // is the empty string.
        int lastSlashIndex = input.lastIndexOf(DIRECTORY_SEPARATOR);
        String containerName = input.substring(0, lastSlashIndex);
        String fileName = input.substring(lastSlashIndex + 1);
        return new String[]{containerName, fileName};
    }

    //Check containerType
    private static boolean isHfs(String containerName){
        // Classification only checks for a "/" anywhere in the name.
        return containerName.contains(DIRECTORY_SEPARATOR);
    }
}
