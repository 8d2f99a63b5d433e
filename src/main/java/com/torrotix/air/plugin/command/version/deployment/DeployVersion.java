/*
 * Runs the deploy-version step in a fixed order: read the inputs and the package manifest, write
 * the two container mapper files into the work folder, list the PDS members about to be replaced,
 * deploy the data sets, then back up and deploy the HFS files. Later stages read files that
 * earlier ones wrote, so the mapper files must exist before PDSChecker, OldPackageFormatDeployer
 * and DeployFilesTask run. Input and mapping errors print only their message, anything else prints
 * a stack trace; both return 1, and only a full run returns 0.
 */
package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.jzos.ZFile;
import com.ibm.team.enterprise.deployment.common.PackageManifestUtil;
import com.ibm.team.enterprise.deployment.hfs.BackupFilesTask;
import com.ibm.team.enterprise.deployment.hfs.DeployFilesTask;
import com.ibm.torrotix.zos.common.util.Console;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.xml.utils.common.DeployedVersion;
import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.torrotix.air.plugin.command.version.mappings.ContainerMapperHfsXml;
import com.torrotix.air.plugin.command.version.mappings.ContainerMapperMvsXml;
import com.torrotix.air.plugin.command.version.mappings.DatasetMapper;
import com.torrotix.air.plugin.command.version.mappings.HfsMapper;
import com.torrotix.air.plugin.command.version.mappings.InvalidMappingException;
import com.torrotix.air.plugin.command.version.mappings.MappingHelper;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;
import com.torrotix.air.plugin.inputs.HfsMappingHelper;
import com.torrotix.air.plugin.inputs.InputsValidator;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Deploys a package version from its work folder, where the agent laid packageManifest_deploy.xml
 * and package.zip: maps the containers to their targets, deploys the data sets through the V1 REXX,
 * backs up the HFS files the package replaces or deletes and moves the new ones into place.
 */
public class DeployVersion {

    /**
     * The manifest comes from the agent; the two mapper files below are produced by execute.
     */
    private static final String PACKAGE_MANIFEST = "packageManifest_deploy.xml";
    private static final String CONTAINER_MAPPER = "containerMapper.xml";
    private static final String CONTAINER_MAPPER_HFS = "containerMapperHFS.xml";

    private final Properties inputProperties;

    /**
     * The output properties are not kept; the step reports only through its exit code and the
     * console.
     */
    public DeployVersion(final Properties inputProperties, final Properties ignoredOutputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() {
        try {
            final String workDir = new DeployedVersion(inputProperties).getWorkDir();
            // An absent input makes getProperty return null, and trim then throws a
            // NullPointerException, which lands in the generic catch.
            final String ispfGatewayPath = inputProperties.getProperty("ispfGatewayPath").trim();
            final String passedTempDsnPrefix = inputProperties.getProperty("tempDsnPrefix").trim();
            // A blank prefix falls back to the user's default high-level qualifier.
            final String tempDsnPrefix = passedTempDsnPrefix.isEmpty() ? ZFile.getDefaultHLQ() : passedTempDsnPrefix;
            InputsValidator.checkIfEmpty(ispfGatewayPath, "ISPF Gateway Path");
            // Validated after the fallback, so the default high-level qualifier is checked as
            // well.
            InputsValidator.checkDsnPrefixLength(tempDsnPrefix);

            final String manifestPath = workDir + File.separator + PACKAGE_MANIFEST;
            final String containerMapperPath = workDir + File.separator + CONTAINER_MAPPER;
            final String containerMapperHfsPath = workDir + File.separator + CONTAINER_MAPPER_HFS;
            // Parsed once here; its containers feed both mapping methods and its HFS layout flag
            // drives both HFS tasks.
            final PackageManifest packageManifest = PackageManifest.from(manifestPath);

            Console.printH1("Mapping the containers of " + workDir);
            // Written before PDSChecker and the data set deployer run, since both read it back
            // from containerMapperPath.
            FileHelper.writeStringToFile(ContainerMapperMvsXml.from(mapDatasets(packageManifest)), containerMapperPath);
            FileHelper.writeStringToFile(ContainerMapperHfsXml.from(mapDirectories(packageManifest)), containerMapperHfsPath);

            final List<String> replacedMembers = PDSChecker.getListOfExistingPdsMembers(manifestPath, containerMapperPath);
            Console.printH1("Members that will be replaced: " + replacedMembers.size());
            replacedMembers.forEach(Console::printLine);

            Console.printH1("Deploying the data sets");
            // printLogs is on only for the text true in any case; blank means off.
            new OldPackageFormatDeployer(Boolean.parseBoolean(inputProperties.getProperty("printLogs", "").trim()),
                    tempDsnPrefix, ispfGatewayPath).deploy(manifestPath, containerMapperPath, workDir);

            Console.printH1("Deploying the HFS files");
            // Called before DeployFilesTask and in the same layout mode, so the backup runs before
            // any file is replaced.
            BackupFilesTask.executeTask(packageManifest.isOldHfsLayout(), workDir);
            new DeployFilesTask(workDir, packageManifest.isOldHfsLayout()).execute(manifestPath, containerMapperHfsPath,
                    Boolean.parseBoolean(inputProperties.getProperty("deleteCurrentContents", "").trim()));
            // Reached only when every stage returned without throwing.
            return 0;
        } catch (MissingInputException | InvalidInputException | InvalidMappingException exception) {
            System.out.println(" [Error] " + exception.getMessage());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 1;
    }

    /**
     * Each data set container goes to the targets of its literal source line, else to those of the
     * first wildcard line it matches.
     */
    private Map<String, Set<String>> mapDatasets(PackageManifest packageManifest) {
        // The mapping text is parsed once per call into literal and wildcard source maps.
        final DatasetMapper datasetMapper = DatasetMapper.from(inputProperties.getProperty("datasetMapping").trim());
        final Map<String, Set<String>> containerMap = new LinkedHashMap<>();
        for (Container container : packageManifest.getContainers()) {
            // Directories are left to mapDirectories, so this map holds only data set containers,
            // in manifest order.
            if (!container.isDirectory()) {
                // A repeated source name overwrites its entry with the same targets, since the
                // lookup depends only on the name.
                containerMap.put(container.getSourceName(), MappingHelper.findTarget(container.getSourceName(),
                        datasetMapper.getSrcTargetMapWithoutRegEx(), datasetMapper.getSrcTargetMapWithRegEx()));
            }
        }
        return containerMap;
    }

    /**
     * Each directory, by its slash-prefixed name, goes to its literal source's target, else to the
     * target of a wildcard source it matches.
     */
    private Map<String, String> mapDirectories(PackageManifest packageManifest) {
        // The hfsTargetDir text goes through HfsMappingHelper before HfsMapper parses it.
        final HfsMapper hfsMapper = HfsMapper.from(
                HfsMappingHelper.determineMapping(inputProperties.getProperty("hfsTargetDir").trim()));
        final Map<String, String> containerMap = new LinkedHashMap<>();
        // The TreeSet removes duplicate directories and sorts them in String order, so /a/b comes
        // before /a/c and the written mapper has a stable order.
        for (String directory : new TreeSet<>(PackageManifestUtil.getAllDeployHFSFiles(packageManifest))) {
            containerMap.put(directory, MappingHelper.findTarget(directory,
                    hfsMapper.getSrcTargetMapWithoutRegEx(), hfsMapper.getSrcTargetMapWithRegEx()));
        }
        return containerMap;
    }
}
