/*
 * Holds one container from a deltaDeployed file: a fixed name and type, a missing flag and
 * deployType set after construction, and a growing list of RollbackResource entries that
 * RollbackManifest's parser appends as it reads each resource element.
 */
package com.ibm.torrotix.zos.xml.utils.rollback;

import com.ibm.torrotix.zos.xml.utils.common.ContainerType;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set or directory of deltaDeployed.xml with the resources a deploy changed in it. Missing
 * means the container was not on the target before the deploy.
 */
public class RollbackContainer {

    private final String name;
    private final ContainerType type;
    private final List<RollbackResource> resources = new ArrayList<>();
    private boolean missing;
    private String deployType;

    public RollbackContainer(String name, ContainerType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ContainerType getType() {
        return type;
    }

    public boolean isMissing() {
        return missing;
    }

    /**
     * One-way: nothing clears the flag, so it stays false unless the file sets missing to true.
     */
    public void setMissing() {
        this.missing = true;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public List<RollbackResource> getResources() {
        return resources;
    }

    /**
     * Appends in the order given, after any resources already held.
     */
    public void addResources(List<RollbackResource> resources) {
        this.resources.addAll(resources);
    }
}
