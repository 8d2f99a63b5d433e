/*
 * Builds the folder path once from three input properties and derives the manifest paths inside
 * it. exist checks for the delta file, while the getters parse their manifests again on every
 * call. Callers that need a manifest more than once should keep the result.
 */
package com.ibm.torrotix.zos.xml.utils.common;

import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

/**
 * A version's work folder, deployBasePath/componentName/versionName, where the agent lays the
 * package and a deploy leaves its manifests.
 */
public class DeployedVersion {

    public static final String DEPLOY_BASE_PATH = "deployBasePath";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSION_NAME = "versionName";

    private static final String PACKAGE_MANIFEST = "packageManifest_deploy.xml";
    private static final String CONTAINER_MAPPER = "containerMapper.xml";
    private static final String DELTA_DEPLOYED = "deltaDeployed.xml";

    private final String workDir;

    public DeployedVersion(Properties inputProperties) {
        // Each property is trimmed and must be present. For example, "/u/deploy", "APP" and "1.0"
        // give /u/deploy/APP/1.0.
        this.workDir = inputProperties.getProperty(DEPLOY_BASE_PATH).trim() + File.separator
                + inputProperties.getProperty(COMPONENT_NAME).trim() + File.separator
                + inputProperties.getProperty(VERSION_NAME).trim();
    }

    public String getWorkDir() {
        return workDir;
    }

    /**
     * A version counts as deployed once a deploy has written deltaDeployed.xml.
     */
    public boolean exist() {
        return FileHelper.isFileExist(getPath(DELTA_DEPLOYED));
    }

    /**
     * The package manifest with the data set targets of the deploy's containerMapper.xml.
     */
    public PackageManifest getPackageManifest() throws XMLStreamException, IOException {
        // Both files must be in the folder.
        return PackageManifest.from(getPath(PACKAGE_MANIFEST), getPath(CONTAINER_MAPPER));
    }

    public RollbackManifest getRollbackManifest() throws XMLStreamException, IOException {
        // Meaningful only once exist returns true, since this parses deltaDeployed.xml.
        return RollbackManifest.from(getPath(DELTA_DEPLOYED));
    }

    private String getPath(String fileName) {
        return workDir + File.separator + fileName;
    }
}
