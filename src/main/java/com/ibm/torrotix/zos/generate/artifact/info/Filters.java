/*
 * A read-only view that ArtifactInfo queries while rendering; FilterInputs is the settable form.
 * String filters compare exactly and are case-sensitive.
 */
package com.ibm.torrotix.zos.generate.artifact.info;

import java.util.Map;

/**
 * What ArtifactInfo renders: the loop type, the template, and the filters an item must pass. An
 * empty filter (or a null deployment action) lets every item through.
 */
public interface Filters {

    LoopType getLoopType();

    String getTemplate();

    String getSourceContainer();

    String getTargetDataset();

    String getDeployType();

    String getResource();

    Map<String, String> getCustomProperties();

    DeploymentAction getDeploymentAction();
}
