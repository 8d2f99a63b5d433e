/*
 * A single getter for the version id that ServerManifest downloads by.
 */
package com.ibm.torrotix.zos.generate.artifact.info.utils;

/**
 * What ServerManifest needs to find a version on the deployment server.
 */
public interface ServerInputs {

    String getVersionId();
}
