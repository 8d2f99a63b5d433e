/*
 * CREATED selects created containers and UPDATED selects updated ones in ArtifactInfo.
 */
package com.ibm.torrotix.zos.generate.artifact.info;

/**
 * What the deploy did to a data set or member, as deltaDeployed.xml records it.
 */
public enum DeploymentAction {
    CREATED,
    UPDATED
}
