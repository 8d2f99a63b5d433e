/*
 * Parses a deltaDeployed file in one streaming pass into the created, updated and deleted
 * container lists inherited from DeltaManifest. The section element opened last picks the list a
 * container joins, and the container opened last receives each resource, so nesting is followed
 * only through element order. The private constructor and static factory ensure every instance has
 * been read in full before use.
 */
package com.ibm.torrotix.zos.xml.utils.rollback;

import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.torrotix.zos.xml.utils.common.ContainerType;
import com.ibm.torrotix.zos.xml.utils.common.XmlHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * What a deploy changed, read from the deltaDeployed.xml that DeltaDeployedXml writes: manifest ›
 * created, updated and deleted › container › resource.
 */
public class RollbackManifest extends DeltaManifest {

    /**
     * Attribute flags count only when the text equals this lowercase literal exactly; any other
     * value, or none, leaves the flag unset.
     */
    private static final String TRUE = "true";

    private RollbackManifest() {
    }

    public static RollbackManifest from(String deltaDeployedPath) throws XMLStreamException, IOException {
        RollbackManifest rollbackManifest = new RollbackManifest();
        XmlHelper.read(deltaDeployedPath, rollbackManifest::read);
        return rollbackManifest;
    }

    private void read(XMLStreamReader reader) throws XMLStreamException {
        // Holds the list returned by the inherited getter for the current section; containers are
        // added straight to it.
        List<RollbackContainer> section = null;
        RollbackContainer container = null;
        while (reader.hasNext()) {
            if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (reader.getLocalName()) {
                case "created":
                    section = getCreatedContainers();
                    break;
                case "updated":
                    section = getUpdatedContainers();
                    break;
                case "deleted":
                    section = getDeletedContainers();
                    break;
                case "container":
                    container = new RollbackContainer(reader.getAttributeValue(null, "name"),
                            ContainerType.fromText(reader.getAttributeValue(null, "type")));
                    if (TRUE.equals(reader.getAttributeValue(null, "missing"))) {
                        container.setMissing();
                    }
                    // Stored as read, so it is null when the element has no deployType.
                    container.setDeployType(reader.getAttributeValue(null, "deployType"));
                    section.add(container);
                    break;
                case "resource":
                    // addResources takes a list, so the single parsed resource is wrapped in a
                    // one-element list.
                    container.addResources(Collections.singletonList(readResource(reader)));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the resource's attributes; the modifier and the timestamp stay null when the element
     * lacks them.
     */
    private RollbackResource readResource(XMLStreamReader reader) {
        RollbackResource resource = new RollbackResource(reader.getAttributeValue(null, "name"),
                reader.getAttributeValue(null, "type"));
        if (TRUE.equals(reader.getAttributeValue(null, "missing"))) {
            resource.setMissing();
        }
        resource.setDeployType(reader.getAttributeValue(null, "deployType"));
        resource.setModifiedUser(reader.getAttributeValue(null, "lastModifiedUserid"));
        resource.setModifiedTimestamp(reader.getAttributeValue(null, "lastModifiedTimestamp"));
        return resource;
    }
}
