/*
 * A mutable Filters implementation. The constructor fixes the loop type and template, and each
 * filter starts at a value that lets every item through until a setter replaces it. Setters store
 * their argument as it is given. ArtifactInfo needs the strings and the map to be non-null, so
 * pass empty values to turn a filter off.
 */
package com.ibm.torrotix.zos.generate.artifact.info;

import java.util.Collections;
import java.util.Map;

public class FilterInputs implements Filters {

    private final LoopType loopType;
    private final String template;
    private String sourceContainer = "";
    private String targetDataset = "";
    private String deployType = "";
    private String resource = "";
    /**
     * Collections.emptyMap is immutable, so a caller replaces the map through the setter rather
     * than adding entries to the map returned by the getter.
     */
    private Map<String, String> customProperties = Collections.emptyMap();
    /**
     * Null by default, which means no action filter and no need for a rollback manifest.
     */
    private DeploymentAction deploymentAction;

    public FilterInputs(LoopType loopType, String template) {
        this.loopType = loopType;
        this.template = template;
    }

    @Override
    public LoopType getLoopType() {
        return loopType;
    }

    @Override
    public String getTemplate() {
        return template;
    }

    @Override
    public String getSourceContainer() {
        return sourceContainer;
    }

    public void setSourceContainer(String sourceContainer) {
        this.sourceContainer = sourceContainer;
    }

    @Override
    public String getTargetDataset() {
        return targetDataset;
    }

    public void setTargetDataset(String targetDataset) {
        this.targetDataset = targetDataset;
    }

    @Override
    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    @Override
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    @Override
    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    @Override
    public DeploymentAction getDeploymentAction() {
        return deploymentAction;
    }

    public void setDeploymentAction(DeploymentAction deploymentAction) {
        this.deploymentAction = deploymentAction;
    }
}
