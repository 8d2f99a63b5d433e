/*
 * Reads a container mapper XML file with a streaming reader into an insertion-ordered map from
 * each sourceContainer name to the targetContainer names that follow it. The static factory builds
 * an empty instance and passes its read method to XmlHelper.read, so the map is full before the
 * instance is returned, and callers only query it afterwards.
 */
package com.ibm.torrotix.zos.xml.utils.deploy;

import com.ibm.torrotix.zos.xml.utils.common.XmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The source to targets map of a container mapper file: maps › map › sourceContainer and
 * targetContainer elements (the data set mapper wraps its targets in targetContainers).
 */
public class ContainerMap {

    /**
     * Sources keep the order in which they first appear; a source listed twice shares one list, so
     * its targets accumulate across both entries.
     */
    private final Map<String, List<String>> targets = new LinkedHashMap<>();

    private ContainerMap() {
    }

    public static ContainerMap from(String containerMapperPath) throws XMLStreamException, IOException {
        ContainerMap containerMap = new ContainerMap();
        XmlHelper.read(containerMapperPath, containerMap::read);
        return containerMap;
    }

    /**
     * Each targetContainer is attached to the sourceContainer start tag read most recently,
     * whatever elements lie between them; every other element is ignored.
     */
    private void read(XMLStreamReader reader) throws XMLStreamException {
        List<String> sourceTargets = null;
        while (reader.hasNext()) {
            if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            // Read before the branch because both element kinds carry their container name in the
            // name attribute.
            String name = reader.getAttributeValue(null, "name");
            if ("sourceContainer".equals(reader.getLocalName())) {
                sourceTargets = targets.computeIfAbsent(name, key -> new ArrayList<>());
            } else if ("targetContainer".equals(reader.getLocalName())) {
                sourceTargets.add(name);
            }
        }
    }

    /**
     * The targets in the file's order; empty when the source is not mapped.
     */
    public List<String> getTargets(String sourceName) {
        // A mapped source gets the map's own list, so changes to it show in the map; an unmapped
        // source gets the immutable empty list.
        return targets.getOrDefault(sourceName, Collections.emptyList());
    }

    /**
     * Every source with its targets, the live map.
     */
    public Map<String, List<String>> getSourceTargets() {
        return targets;
    }
}
