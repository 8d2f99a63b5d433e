/*
 * Renders a template once per selected item of a package manifest. getItems first turns the added
 * or deleted containers into flat string maps of properties, shaped by the loop type. passes then
 * applies the filters, and render replaces each ${name} with the item's value. getText joins the
 * kept renderings, and checkForUnresolvedProperty lets a caller reject text that still holds
 * placeholders. The rollback manifest is read only by the deleted-member loop and the deployment
 * action filter.
 */
package com.ibm.torrotix.zos.generate.artifact.info;

import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.deploy.Resource;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The template rendered once per item of the loop type that passes every filter, ${name} replaced
 * by the item's properties (README lists them); the renderings are joined by new lines.
 */
public class ArtifactInfo {

    /**
     * These are the keys of the item maps, and template placeholders use the same names, e.g.
     * ${member} or ${sourceDataset}.
     */
    public static final String SOURCE_DATASET = "sourceDataset";
    public static final String DATASET = "dataset";
    public static final String MEMBER = "member";
    public static final String DIRECTORY = "directory";
    public static final String FILE = "file";
    public static final String TYPE = "type";
    public static final String DEPLOY_TYPE = "deployType";

    /**
     * Group 1 is the text between ${ and the first }, which may be empty, so ${} is matched too.
     */
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]*)\\}");
    private static final String NEW_LINE = "\n";

    /**
     * One string per item that passed, in the order the items were built.
     */
    private final List<String> renderings = new ArrayList<>();

    private ArtifactInfo() {
    }

    public static ArtifactInfo generate(Filters filters, PackageManifest packageManifest) {
        // Usable only when the filters set no deployment action and the loop type is not the
        // deleted-member one, since those read the rollback manifest.
        return generate(filters, packageManifest, null);
    }

    /**
     * The rollback manifest (deltaDeployed.xml) is needed by the deployment action filter and the
     * deleted member loop type.
     */
    public static ArtifactInfo generate(Filters filters, PackageManifest packageManifest, RollbackManifest rollbackManifest) {
        ArtifactInfo artifactInfo = new ArtifactInfo();
        // Items are rendered in the order getItems builds them: by container, then by target, then
        // by resource.
        for (Map<String, String> item : getItems(filters.getLoopType(), packageManifest, rollbackManifest)) {
            if (passes(item, filters, rollbackManifest)) {
                artifactInfo.renderings.add(render(filters.getTemplate(), item));
            }
        }
        return artifactInfo;
    }

    /**
     * Throws when the text still holds a ${name} that no item property replaced.
     */
    public static void checkForUnresolvedProperty(String text) {
        // A LinkedHashSet reports each placeholder once, in order of first appearance; e.g. "a
        // ${x} ${y} ${x}" reports "${x}, ${y}".
        Set<String> unresolved = new LinkedHashSet<>();
        Matcher matcher = PROPERTY.matcher(text);
        while (matcher.find()) {
            unresolved.add(matcher.group());
        }
        if (!unresolved.isEmpty()) {
            throw new IllegalArgumentException("Unresolved properties " + String.join(", ", unresolved)
                    + " in the generated text. Check the template, or set ignoreUnresolved to keep them.");
        }
    }

    public String getText() {
        // Joined with \n and no trailing newline; the result is empty when no item passed.
        return String.join(NEW_LINE, renderings);
    }

    public long getCount() {
        // Counts rendered items, not lines, so a template that contains newlines still counts once
        // per item.
        return renderings.size();
    }

    private static List<Map<String, String>> getItems(LoopType loopType, PackageManifest packageManifest, RollbackManifest rollbackManifest) {
        List<Map<String, String>> items = new ArrayList<>();
        // Only the deleted-member loop reads deleted containers; every other loop type reads the
        // added ones.
        boolean deletedMembers = loopType == LoopType.DeletedMemberExcludingMissingMembers;
        for (Container container : deletedMembers ? packageManifest.getDeletedContainers() : packageManifest.getAddedContainers()) {
            if (LoopType.isDatasetLevel(loopType)) {
                // Sequential takes sequential data sets, while PDS, Member and the deleted-member
                // loop take partitioned ones.
                boolean containerMatches = loopType == LoopType.Sequential ? container.isSequential() : container.isPds();
                if (containerMatches) {
                    addDatasetItems(items, loopType, container);
                }
            } else if (container.isDirectory()) {
                addDirectoryItems(items, loopType, container);
            }
        }
        if (deletedMembers) {
            // Drops deleted members that deltaDeployed.xml does not list in the item's target data
            // set, or lists as missing there. A member whose data set had no targets has a null
            // dataset, so it is always dropped. This happens before any filter runs.
            items.removeIf(item -> findResource(rollbackManifest.getDeletedContainers(), item, true) == null);
        }
        return items;
    }

    /**
     * One item per target data set; one without a dataset property when the targets are not known
     * (a version that is not deployed).
     */
    private static void addDatasetItems(List<Map<String, String>> items, LoopType loopType, Container container) {
        // The null target leaves ${dataset} unresolved in renderings and makes any non-empty
        // target dataset filter reject the item.
        List<String> targets = container.getTargetContainers().isEmpty()
                ? Collections.singletonList(null) : container.getTargetContainers();
        for (String target : targets) {
            Map<String, String> containerItem = new HashMap<>();
            containerItem.put(SOURCE_DATASET, container.getSourceName());
            containerItem.put(DATASET, target);
            containerItem.put(DEPLOY_TYPE, container.getDeployType());
            // PDS and Sequential loops stop at the data set; Member and deleted-member loops go on
            // to one item per resource.
            if (loopType == LoopType.PDS || loopType == LoopType.Sequential) {
                items.add(containerItem);
                continue;
            }
            // One item per resource per target, so two targets with three members give six items.
            for (Resource resource : container.getResources()) {
                items.add(resourceItem(containerItem, MEMBER, resource));
            }
        }
    }

    private static void addDirectoryItems(List<Map<String, String>> items, LoopType loopType, Container container) {
        // Directory items have no dataset key, so they pass the target dataset filter only when it
        // is empty.
        Map<String, String> containerItem = new HashMap<>();
        containerItem.put(DIRECTORY, container.getSourceName());
        containerItem.put(DEPLOY_TYPE, container.getDeployType());
        if (loopType == LoopType.Directory) {
            items.add(containerItem);
            return;
        }
        for (Resource resource : container.getResources()) {
            items.add(resourceItem(containerItem, FILE, resource));
        }
    }

    /**
     * The resource's custom properties, then its names, type and deploy type (the container's when
     * it has none of its own); a name wins over a custom property of the same name.
     */
    private static Map<String, String> resourceItem(Map<String, String> containerItem, String nameProperty, Resource resource) {
        Map<String, String> item = new HashMap<>();
        // stringPropertyNames copies only entries whose keys and values are strings, defaults
        // included.
        for (String name : resource.getCustomerProperties().stringPropertyNames()) {
            item.put(name, resource.getCustomerProperties().getProperty(name));
        }
        // Container values such as sourceDataset and dataset also overwrite custom properties that
        // share their name.
        item.putAll(containerItem);
        item.put(nameProperty, resource.getName());
        item.put(TYPE, resource.getType());
        // When the resource has no deploy type of its own, the container's value stays, and it may
        // itself be null.
        if (resource.getResourceDeployType() != null) {
            item.put(DEPLOY_TYPE, resource.getResourceDeployType());
        }
        return item;
    }

    private static boolean passes(Map<String, String> item, Filters filters, RollbackManifest rollbackManifest) {
        // The source container filter is tested against the directory for directory items and
        // against the source data set otherwise. The resource filter likewise takes the file or
        // the member.
        String sourceName = item.containsKey(DIRECTORY) ? item.get(DIRECTORY) : item.get(SOURCE_DATASET);
        // A null item value fails any non-empty filter. Filters must be non-null, since matches
        // calls isEmpty on them.
        if (!matches(filters.getSourceContainer(), sourceName)
                || !matches(filters.getTargetDataset(), item.get(DATASET))
                || !matches(filters.getDeployType(), item.get(DEPLOY_TYPE))
                || !matches(filters.getResource(), item.containsKey(FILE) ? item.get(FILE) : item.get(MEMBER))) {
            return false;
        }
        for (Map.Entry<String, String> customProperty : filters.getCustomProperties().entrySet()) {
            // Each custom filter needs an exact, case-sensitive match; an absent property reads as
            // null and fails.
            if (!customProperty.getValue().equals(item.get(customProperty.getKey()))) {
                return false;
            }
        }
        if (filters.getDeploymentAction() == null) {
            return true;
        }
        // CREATED checks the created containers, and UPDATED checks the updated ones.
        List<RollbackContainer> changed = filters.getDeploymentAction() == DeploymentAction.CREATED
                ? rollbackManifest.getCreatedContainers() : rollbackManifest.getUpdatedContainers();
        // A member item must appear in a changed container, and missing flags are ignored. Other
        // items need a changed container named like their dataset. Directory items have no
        // dataset, so they never pass an action filter.
        if (item.containsKey(MEMBER)) {
            return findResource(changed, item, false) != null;
        }
        return changed.stream().anyMatch(container -> container.getName().equals(item.get(DATASET)));
    }

    /**
     * An empty filter lets every item through; otherwise the item's value must equal it.
     */
    private static boolean matches(String filter, String value) {
        // The match is exact and case-sensitive: filter A.LOAD rejects a.load.
        return filter.isEmpty() || filter.equals(value);
    }

    /**
     * The item's member in the item's target data set among the rollback containers; with
     * excludeMissing, not when it or its data set was missing from the target before the deploy.
     */
    private static RollbackResource findResource(List<RollbackContainer> rollbackContainers, Map<String, String> item,
            boolean excludeMissing) {
        for (RollbackContainer rollbackContainer : rollbackContainers) {
            // Names are compared exactly. With excludeMissing, a container marked missing is
            // skipped without searching its members.
            if (rollbackContainer.getName().equals(item.get(DATASET)) && !(excludeMissing && rollbackContainer.isMissing())) {
                for (RollbackResource rollbackResource : rollbackContainer.getResources()) {
                    if (rollbackResource.getName().equals(item.get(MEMBER)) && !(excludeMissing && rollbackResource.isMissing())) {
                        return rollbackResource;
                    }
                }
            }
        }
        return null;
    }

    private static String render(String template, Map<String, String> item) {
        Matcher matcher = PROPERTY.matcher(template);
        StringBuffer rendering = new StringBuffer();
        while (matcher.find()) {
            String value = item.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal. An unknown name writes the
            // placeholder back, so "${x}-${member}" with member PGM1 renders as "${x}-PGM1".
            matcher.appendReplacement(rendering, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        // Copies the text after the last placeholder; without it the end of the template would be
        // lost.
        matcher.appendTail(rendering);
        return rendering.toString();
    }
}
