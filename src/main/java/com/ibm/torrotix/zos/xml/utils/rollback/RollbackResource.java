/*
 * Holds one resource record of a deltaDeployed file: a fixed name and type, plus a missing flag,
 * deployType, last modifier and last-modified timestamp filled in after construction.
 */
package com.ibm.torrotix.zos.xml.utils.rollback;

/**
 * A resource a deploy created, updated or deleted, as deltaDeployed.xml records it. Missing means
 * it was not on the target before the deploy.
 */
public class RollbackResource {

    private final String name;
    private final String type;
    private boolean missing;
    private String deployType;
    private String modifiedUser;
    private String modifiedTimestamp;

    public RollbackResource(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isMissing() {
        return missing;
    }

    /**
     * Only sets the flag; nothing clears it once it is set.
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

    public String getModifiedUser() {
        return modifiedUser;
    }

    /**
     * Package-private, so only code in the rollback package, such as its parser, records the
     * modifier.
     */
    void setModifiedUser(String modifiedUser) {
        this.modifiedUser = modifiedUser;
    }

    public String getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    /**
     * Kept as the file's text, without parsing.
     */
    void setModifiedTimestamp(String modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }
}
