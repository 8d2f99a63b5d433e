/*
 * Chooses how PackageManifest.sort arranges containers and resources; Package leaves the parsed
 * order as it is.
 */
package com.ibm.torrotix.zos.xml.utils.deploy;

/**
 * Orders of a package manifest's containers and of each container's resources: as the package
 * lists them, or by name up or down.
 */
public enum OrderBy {
    Package,
    Ascending,
    Descending
}
