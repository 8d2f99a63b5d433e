/*
 * Holds one rollback target container, its container type and an insertion-ordered set of resource
 * names inside it. Identity depends only on target name and container type, so callers can find an
 * existing entry with a fresh instance and then merge more resources into it.
 */
package com.torrotix.air.plugin.command.version.rollback;

import com.ibm.torrotix.zos.xml.utils.common.ContainerType;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class RiskyArtifact{
    private final String targetName;
    private final ContainerType containerType;
    /**
     * Mutable and returned directly by getResources, so additions through either path change this
     * artifact; equals and hashCode ignore it.
     */
    private final Set<String> resources = new LinkedHashSet<>();

    public RiskyArtifact(String name, ContainerType containerType) {
        this.targetName = name;
        this.containerType = containerType;
    }

    public String getTargetName() {
        return targetName;
    }

    public Set<String> getResources() {
        return resources;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void addResources(Set<String> resources){
        this.resources.addAll(resources);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RiskyArtifact that = (RiskyArtifact) o;
        // Both fields are dereferenced, so a null name or type throws here rather than comparing
        // unequal.
        return targetName.equals(that.targetName) && containerType.equals(that.containerType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetName, containerType);
    }

    @Override
    public String toString() {
        return "Target: " + targetName + ", ContainerType: " + containerType + ", Resources: " + resources;
    }
}
