/*
 * One manifest container: its name, type and deploy type are fixed at construction, its resource
 * list is filled in place, and its target data sets are set later. The constructor and the target
 * setter are package-private, so only code in this package builds containers and maps their
 * targets.
 */
package com.ibm.torrotix.zos.xml.utils.deploy;

import com.ibm.torrotix.zos.xml.utils.common.ContainerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A data set or directory of the package manifest, with its resources. Deleted containers are the
 * ones the manifest lists under its deleted element.
 */
public class Container {

    private final String sourceName;
    private final ContainerType type;
    private final String deployType;
    private final boolean deleted;
    /**
     * getResources returns this list itself, so additions made through it land here.
     */
    private final List<Resource> resources = new ArrayList<>();
    /**
     * Stays the shared immutable empty list until setTargetContainers runs.
     */
    private List<String> targetContainers = Collections.emptyList();

    Container(String sourceName, ContainerType type, String deployType, boolean deleted) {
        this.sourceName = sourceName;
        this.type = type;
        this.deployType = deployType;
        this.deleted = deleted;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Returns the same value as getSourceName.
     */
    public String getSourceContainerName() {
        return sourceName;
    }

    public ContainerType getType() {
        return type;
    }

    public boolean isPds() {
        return type == ContainerType.PDS;
    }

    public boolean isSequential() {
        return type == ContainerType.SEQUENTIAL;
    }

    public boolean isDirectory() {
        return type == ContainerType.DIRECTORY;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Null when the manifest gives the container no deployType.
     */
    public String getDeployType() {
        return deployType;
    }

    public List<Resource> getResources() {
        return resources;
    }

    /**
     * The mapped target data sets; empty unless the manifest was read with a container mapper.
     */
    public List<String> getTargetContainers() {
        return targetContainers;
    }

    /**
     * Stores the given list as it is, without copying it.
     */
    void setTargetContainers(List<String> targetContainers) {
        this.targetContainers = targetContainers;
    }
}
