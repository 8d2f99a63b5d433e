/*
 * Downloads the version's packageManifest.xml into a temporary file, parses it, and deletes the
 * file again so nothing stays on disk.
 */
package com.ibm.torrotix.zos.generate.artifact.info.utils;

import com.ibm.torrotix.zos.common.util.UdClientHelper;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The package manifest of a version that is not deployed here, downloaded from the deployment
 * server's copy of the version's files. Its containers have no targets.
 */
public final class ServerManifest {

    private static final String PACKAGE_MANIFEST = "packageManifest.xml";

    private ServerManifest() {
        // Nothing to do
    }

    public static PackageManifest from(ServerInputs serverInputs) throws Exception {
        // A fresh temporary file per call, so concurrent calls never share one.
        Path manifestFile = Files.createTempFile("packageManifest", ".xml");
        try {
            UdClientHelper.getVersionClient().downloadVersionFile(serverInputs.getVersionId(), PACKAGE_MANIFEST, manifestFile.toFile());
            // Read without a container mapper, which is why the containers have no targets.
            return PackageManifest.from(manifestFile.toString());
        } finally {
            // Runs whether the download or the parse succeeded.
            Files.delete(manifestFile);
        }
    }
}
