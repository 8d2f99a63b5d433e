/*
 * Parses the deploy package manifest in one streaming pass into an ordered list of Container
 * objects, each holding its Resource objects and their properties, plus the manifest's version and
 * HFS layout flag. The two-argument factory then reads a container mapper file through
 * ContainerMap and attaches targets to each data set container. Callers filter the list into added
 * and deleted containers, or reorder it in place with sort, which changes what getContainers
 * returns from then on.
 */
package com.ibm.torrotix.zos.xml.utils.deploy;

import com.ibm.torrotix.zos.xml.utils.common.ContainerType;
import com.ibm.torrotix.zos.xml.utils.common.XmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The package manifest (packageManifest_deploy.xml): manifest › container › resource › property,
 * with the deleted containers under a deleted element. README shows the format.
 */
public class PackageManifest {

    private static final String OLD_HFS_LAYOUT = "old";

    /**
     * Filled in document order by read; sort reorders this same list in place.
     */
    private final List<Container> containers = new ArrayList<>();
    private String version;
    private boolean oldHfsLayout;

    private PackageManifest() {
    }

    public static PackageManifest from(String manifestPath) throws XMLStreamException, IOException {
        PackageManifest packageManifest = new PackageManifest();
        XmlHelper.read(manifestPath, packageManifest::read);
        return packageManifest;
    }

    /**
     * Reads the manifest and gives each data set container the targets the container mapper
     * file maps its name to.
     */
    public static PackageManifest from(String manifestPath, String containerMapperMvsPath)
            throws XMLStreamException, IOException {
        PackageManifest packageManifest = from(manifestPath);
        ContainerMap containerMap = ContainerMap.from(containerMapperMvsPath);
        for (Container container : packageManifest.containers) {
            // Only non-directory containers take targets from the mapper; an unmapped one gets the
            // empty list from getTargets.
            if (!container.isDirectory()) {
                container.setTargetContainers(containerMap.getTargets(container.getSourceName()));
            }
        }
        return packageManifest;
    }

    /**
     * Tracks the current container and resource, so each resource attaches to the container opened
     * last and each property to the resource opened last, whatever the nesting depth.
     */
    private void read(XMLStreamReader reader) throws XMLStreamException {
        boolean inDeleted = false;
        Container container = null;
        Resource resource = null;
        while (reader.hasNext()) {
            int event = reader.next();
            // Checked before the start-tag filter below, which would otherwise skip end events; it
            // lets containers after the deleted element count as added again.
            if (event == XMLStreamConstants.END_ELEMENT && "deleted".equals(reader.getLocalName())) {
                inDeleted = false;
            }
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (reader.getLocalName()) {
                case "manifest":
                    version = reader.getAttributeValue(null, "version");
                    // hfsLayout="old" gives true; "OLD" or a missing attribute gives false, since
                    // equals is case-sensitive and accepts a null argument.
                    oldHfsLayout = OLD_HFS_LAYOUT.equals(reader.getAttributeValue(null, "hfsLayout"));
                    break;
                case "deleted":
                    inDeleted = true;
                    break;
                case "container":
                    // The inDeleted flag at this moment decides whether the new container is
                    // marked deleted.
                    container = new Container(reader.getAttributeValue(null, "name"),
                            ContainerType.fromText(reader.getAttributeValue(null, "type")),
                            reader.getAttributeValue(null, "deployType"), inDeleted);
                    containers.add(container);
                    break;
                case "resource":
                    resource = new Resource(reader.getAttributeValue(null, "name"),
                            reader.getAttributeValue(null, "type"), reader.getAttributeValue(null, "deployType"));
                    container.getResources().add(resource);
                    break;
                case "property":
                    // A repeated property name replaces the earlier value in the Properties.
                    resource.getCustomerProperties().setProperty(reader.getAttributeValue(null, "name"),
                            reader.getAttributeValue(null, "value"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every container in the manifest's order, deleted ones included.
     */
    public List<Container> getContainers() {
        return containers;
    }

    /**
     * Builds a new list on each call, so changes to the result do not touch the manifest's own
     * list.
     */
    public List<Container> getAddedContainers() {
        return containers.stream().filter(container -> !container.isDeleted()).collect(Collectors.toList());
    }

    public List<Container> getDeletedContainers() {
        return containers.stream().filter(Container::isDeleted).collect(Collectors.toList());
    }

    /**
     * The manifest's version attribute, null when it has none.
     */
    public String getVersion() {
        return version;
    }

    /**
     * True when the manifest says hfsLayout="old": the package's directories then keep their own
     * folder under the mapped target directory.
     */
    public boolean isOldHfsLayout() {
        return oldHfsLayout;
    }

    /**
     * Orders the containers by source name and each container's resources by name; Package keeps
     * the manifest's order.
     */
    public PackageManifest sort(OrderBy orderBy) {
        // Every branch returns this same instance, so calls can be chained.
        if (orderBy == OrderBy.Package) {
            return this;
        }
        // Natural String order is case-sensitive: with sources ABC and abc, Ascending gives ABC
        // before abc.
        Comparator<Container> containerOrder = Comparator.comparing(Container::getSourceName);
        Comparator<Resource> resourceOrder = Comparator.comparing(Resource::getName);
        // Both comparators are reversed together, so Descending flips containers and resources
        // alike.
        if (orderBy == OrderBy.Descending) {
            containerOrder = containerOrder.reversed();
            resourceOrder = resourceOrder.reversed();
        }
        // List.sort is stable, so containers with equal source names keep their manifest order.
        containers.sort(containerOrder);
        for (Container container : containers) {
            container.getResources().sort(resourceOrder);
        }
        return this;
    }
}
