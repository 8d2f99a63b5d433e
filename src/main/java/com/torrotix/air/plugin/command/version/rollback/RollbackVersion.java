/*
 * Rolls back one deployed version in a fixed order: it validates the inputs, confirms the version
 * is deployed, optionally fetches and acts on risky artifacts, unpacks backup.zip, restores the
 * data sets through one of two REXX executors, restores the HFS files, and can then delete the
 * backups. The steps share state only through the work folder. The manifests are read from it,
 * backup.zip is unpacked into it so restoreFiles can find HFS/container/file, and a trimmed
 * manifest is written beside the original. execute never throws: it returns 0 on success or on a
 * dry run, and 1 on any failure.
 */
package com.torrotix.air.plugin.command.version.rollback;

import com.ibm.torrotix.zos.common.util.Console;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.common.util.UdClientHelper;
import com.ibm.torrotix.zos.xml.utils.common.ContainerType;
import com.ibm.torrotix.zos.xml.utils.common.DeployedVersion;
import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.ContainerMap;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackResource;
import com.torrotix.air.plugin.command.version.common.TarUtil;
import com.torrotix.air.plugin.command.version.deployment.DeltaDeployedXml;
import com.torrotix.air.plugin.command.version.mappings.HfsMapper;
import com.torrotix.air.plugin.command.version.mappings.InvalidMappingException;
import com.torrotix.air.plugin.command.version.mappings.MappingHelper;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;

/**
 * Rolls back a deployed version from its work folder: the data sets through the rollback REXX on
 * deltaDeployed.xml, the HFS files from backup.zip. Artifacts that later versions on the resource
 * also changed (risky ones) can stop the rollback, be listed only, or be left out of it.
 */
public class RollbackVersion {

    /**
     * Always a forward slash, for directory names as the server and the HFS mapping write them,
     * while local work-folder paths use File.separator.
     */
    private static final String DIRECTORY_SEPARATOR = "/";
    private static final String DELTA_DEPLOYED = "deltaDeployed.xml";
    private static final String NON_RISKY_DELTA_DEPLOYED = "deltaDeployedNonRisky.xml";
    private static final String CONTAINER_MAPPER = "containerMapper.xml";
    private static final String BACKUP_ZIP = "backup.zip";
    private static final String BACKUP_DATASET_PROPERTIES = "backupDatasetProperties.xml";
    /**
     * Folder under the work folder that backup.zip unpacks into; restoreFiles reads it and the
     * delete step clears it.
     */
    private static final String HFS_BACKUP_DIR = "HFS";
    /**
     * No input names how many high-level qualifiers to ignore, so risky names and mapped sources
     * are compared whole.
     */
    private static final int IGNORE_HLQ_LENGTH = 0;

    private final Properties inputProperties;

    public RollbackVersion(final Properties inputProperties, final Properties ignoredOutputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() {
        try {
            final RollbackPackageInputs inputs = RollbackPackageInputs.getValidatedInputs(inputProperties);
            final DeployedVersion deployedVersion = inputs.getDeployedVersion();
            final String workDir = deployedVersion.getWorkDir();
            // Checked before any server call or file change, so an undeployed version leaves
            // everything untouched.
            if (!deployedVersion.exist()) {
                System.out.println(" [Error] Version " + inputs.getVersionName() + " is not deployed: no "
                        + DELTA_DEPLOYED + " in " + workDir);
                return 1;
            }
            final PackageManifest packageManifest = deployedVersion.getPackageManifest();
            final HfsMapper hfsMapper = HfsMapper.from(inputs.getHfsMapping());
            final RollbackManifest rollbackManifest = deployedVersion.getRollbackManifest();
            // Default manifest for the data set restore; it is swapped for the trimmed copy only
            // when non-risky rollback is asked for and not blocked.
            String rollbackManifestPath = workDir + File.separator + DELTA_DEPLOYED;

            // The server is queried only when one of the three risk modes is on; with all of them
            // off, every artifact is rolled back unchecked.
            if (inputs.isPreventRiskyRollbackEnabled() || inputs.isDryRunEnabled() || inputs.shouldRollbackNonRiskyArtifacts()) {
                final List<RiskyArtifact> riskyArtifacts = getRiskyArtifacts(inputs, packageManifest, hfsMapper);
                Console.printH1("Risky artifacts (later versions on the resource changed them too): " + riskyArtifacts.size());
                riskyArtifacts.forEach(riskyArtifact -> Console.printLine(riskyArtifact.toString()));
                // Dry run is tested before prevention, so with both on and, say, two risky
                // artifacts, the list is printed and 0 is returned.
                if (inputs.isDryRunEnabled()) {
                    Console.printLine("Dry run: nothing is rolled back");
                    return 0;
                }
                // With prevention on, the trimming below is reached only when the list is empty,
                // and then no container is removed from the manifest.
                if (inputs.isPreventRiskyRollbackEnabled() && !riskyArtifacts.isEmpty()) {
                    System.out.println(" [Error] Rollback of version " + inputs.getVersionName()
                            + " prevented: it has the risky artifacts listed above");
                    return 1;
                }
                if (inputs.shouldRollbackNonRiskyArtifacts()) {
                    rollbackManifestPath = writeNonRiskyManifest(rollbackManifest, riskyArtifacts, workDir);
                }
            }

            final String backupZipPath = workDir + File.separator + BACKUP_ZIP;
            // Without backup.zip nothing is unpacked; restoreFiles then finds no backup files, so
            // it only removes the files the deploy created.
            if (FileHelper.isFileExist(backupZipPath)) {
                TarUtil.untar(workDir, backupZipPath);
            }
            // A V2 deploy leaves backupDatasetProperties.xml in the version's backup; a V1 deploy does not.
            if (FileHelper.isFileExist(workDir + File.separator + BACKUP_DATASET_PROPERTIES)) {
                Console.printH1("Restoring the data sets (V2)");
                new RollbackV2RexxExecutor(inputs.isPrintLogsEnabled(), inputs.getTempDsnPrefix(),
                        inputs.getIspfGatewayBinPath()).deployFromBackup(rollbackManifestPath, workDir);
            } else {
                Console.printH1("Restoring the data sets");
                new RollbackRexxExecutor(inputs.isPrintLogsEnabled(), inputs.getTempDsnPrefix(),
                        inputs.getIspfGatewayBinPath()).deployFromBackup(rollbackManifestPath, workDir);
            }

            Console.printH1("Restoring the HFS files");
            // Runs after the data sets and gets the same rollbackManifest object that
            // writeNonRiskyManifest was given.
            restoreFiles(rollbackManifest, hfsMapper, packageManifest.isOldHfsLayout(), workDir);

            // Deletion comes last because the restores above read these files; an exception
            // earlier jumps to a catch and leaves them for another attempt.
            if (inputs.isDeleteBackupFilesEnabled()) {
                Console.printH1("Deleting the backup files");
                FileHelper.deleteFile(backupZipPath);
                FileHelper.deleteFile(workDir + File.separator + BACKUP_DATASET_PROPERTIES);
                FileHelper.cleanDirectory(workDir + File.separator + HFS_BACKUP_DIR);
            }
            return 0;
        } catch (MissingInputException | InvalidInputException | InvalidMappingException | IllegalArgumentException exception) {
            System.out.println(" [Error] " + exception.getMessage());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 1;
    }

    /**
     * Asks the server which of the version's artifacts later versions on the resource changed, and
     * maps them to the data sets of containerMapper.xml and the directories of the HFS mapping.
     */
    private List<RiskyArtifact> getRiskyArtifacts(RollbackPackageInputs inputs, PackageManifest packageManifest,
                                                  HfsMapper hfsMapper) throws Exception {
        // The overlap is looked up by the resource, environment, component and version ids
        // together.
        final JSONArray overlappingArtifacts = UdClientHelper.getResourceClient().getOverlappingArtifacts(
                inputs.getResourceId(), inputs.getEnvironmentId(), inputs.getComponentId(), inputs.getVersionId());
        // containerMapper.xml in the work folder maps each source data set to its list of target
        // data sets.
        final Map<String, List<String>> datasetMapping = ContainerMap.from(
                inputs.getDeployedVersion().getWorkDir() + File.separator + CONTAINER_MAPPER).getSourceTargets();
        // Built in the same shape as the data set mapping: keyed by a slash plus the source
        // directory, with a single target. For example, container bin mapped to /u/app gives /bin
        // to [/u/app], or to [/u/app/bin] in the old layout.
        final Map<String, List<String>> hfsMapping = new HashMap<>();
        for (Container container : packageManifest.getContainers()) {
            if (container.isDirectory()) {
                hfsMapping.put(DIRECTORY_SEPARATOR + container.getSourceName(), Collections.singletonList(
                        getTargetDir(hfsMapper, container.getSourceName(), packageManifest.isOldHfsLayout())));
            }
        }
        // Data set matches come first, then directories; the list is a new ArrayList so the HFS
        // matches can be appended to it.
        final List<RiskyArtifact> riskyArtifacts = new ArrayList<>(RiskyArtifactHelper
                .getMvsTargetContainerResourceForRiskyArtifacts(overlappingArtifacts, datasetMapping, IGNORE_HLQ_LENGTH));
        riskyArtifacts.addAll(RiskyArtifactHelper.getHfsTargetContainerResourceForRiskyArtifacts(overlappingArtifacts, hfsMapping));
        return riskyArtifacts;
    }

    /**
     * Leaves the risky members, files and sequential data sets, and the containers left empty, out
     * of the rollback manifest and writes it as a deltaDeployed.xml of its own; returns its path.
     */
    private String writeNonRiskyManifest(RollbackManifest rollbackManifest, List<RiskyArtifact> riskyArtifacts,
                                         String workDir) throws Exception {
        // Created, updated and deleted containers are trimmed alike, since a risky artifact may
        // sit in any of them.
        removeRiskyArtifacts(rollbackManifest.getCreatedContainers(), riskyArtifacts);
        removeRiskyArtifacts(rollbackManifest.getUpdatedContainers(), riskyArtifacts);
        removeRiskyArtifacts(rollbackManifest.getDeletedContainers(), riskyArtifacts);
        final String nonRiskyManifestPath = workDir + File.separator + NON_RISKY_DELTA_DEPLOYED;
        // The returned path replaces deltaDeployed.xml as the manifest the REXX executor reads.
        FileHelper.writeStringToFile(DeltaDeployedXml.from(rollbackManifest), nonRiskyManifestPath);
        return nonRiskyManifestPath;
    }

    /**
     * Drops from each risky container the resources the server listed, then drops the container
     * itself when it is sequential or has no resources left. Example: PDS T1.LOAD with M1 and M2
     * and risky M1 keeps M2 and stays; with both members risky, the container is removed.
     */
    private static void removeRiskyArtifacts(List<RollbackContainer> containers, List<RiskyArtifact> riskyArtifacts) {
        containers.removeIf(container -> {
            // Risky directories are named as the server names them, with a leading slash.
            final String name = container.getType() == ContainerType.DIRECTORY
                    ? DIRECTORY_SEPARATOR + container.getName() : container.getName();
            // The probe carries only a name and a type, so a match rests on RiskyArtifact.equals;
            // only the first matching entry's resources are used.
            final int index = riskyArtifacts.indexOf(new RiskyArtifact(name, container.getType()));
            if (index == -1) {
                return false;
            }
            container.getResources().removeIf(resource -> riskyArtifacts.get(index).getResources().contains(resource.getName()));
            // A sequential data set has no members to pick from, so a match drops it whole even if
            // resources remain.
            return container.getType() == ContainerType.SEQUENTIAL || container.getResources().isEmpty();
        });
    }

    /**
     * Removes the files the deploy created and puts back, from the unpacked backup
     * (HFS/container/file), the ones it updated or deleted.
     */
    private void restoreFiles(RollbackManifest rollbackManifest, HfsMapper hfsMapper, boolean oldHfsLayout,
                              String workDir) throws IOException {
        // Only directory containers are touched here; other container types are left to the data
        // set restore above.
        for (RollbackContainer container : rollbackManifest.getCreatedContainers()) {
            if (container.getType() == ContainerType.DIRECTORY) {
                final String targetDir = getTargetDir(hfsMapper, container.getName(), oldHfsLayout);
                for (RollbackResource resource : container.getResources()) {
                    Console.printActionTitle("[Info] Removing file " + targetDir + File.separator + resource.getName());
                    FileHelper.deleteFile(targetDir + File.separator + resource.getName());
                }
            }
        }
        // Updated and deleted files both had a prior copy to back up, so they share one restore
        // loop; the new list leaves the manifest's own lists unchanged.
        final List<RollbackContainer> backedUpContainers = new ArrayList<>(rollbackManifest.getUpdatedContainers());
        backedUpContainers.addAll(rollbackManifest.getDeletedContainers());
        for (RollbackContainer container : backedUpContainers) {
            if (container.getType() == ContainerType.DIRECTORY) {
                final String targetDir = getTargetDir(hfsMapper, container.getName(), oldHfsLayout);
                final String backupDir = workDir + File.separator + HFS_BACKUP_DIR + File.separator + container.getName();
                for (RollbackResource resource : container.getResources()) {
                    // Files missing before the deploy have no backup.
                    final String backupFile = backupDir + File.separator + resource.getName();
                    if (FileHelper.isFileExist(backupFile)) {
                        FileHelper.copyFile(backupFile, targetDir + File.separator + resource.getName());
                    }
                }
            }
        }
    }

    /**
     * The directory's literal mapping, else the first wildcard one it matches; in the old layout the
     * directory keeps its own folder under the target.
     */
    private static String getTargetDir(HfsMapper hfsMapper, String containerName, boolean oldHfsLayout) {
        // Mapping sources are keyed with a leading slash, as in the HFS mapping, so bin is looked
        // up as /bin.
        final String source = DIRECTORY_SEPARATOR + containerName;
        final String target = MappingHelper.findTarget(source, hfsMapper.getSrcTargetMapWithoutRegEx(),
                hfsMapper.getSrcTargetMapWithRegEx());
        // Example: /bin mapped to /u/app gives /u/app/bin in the old layout and /u/app in the new
        // one.
        return oldHfsLayout ? target + source : target;
    }
}
