/*
 * Deploys HFS files from an artifacts directory into target directories resolved through a
 * container map, using Ant Move and Delete. execute reads the package manifest and splits its
 * directory containers into deleted ones and ones to create or update. It can first remove the
 * whole target directory of each container to be created or updated. Next it deletes the files of
 * deleted containers, and last it moves the other containers' files from the artifacts directory.
 * Each file operation fails on error, so the first failure stops the remaining work.
 */
package com.ibm.team.enterprise.deployment.hfs;

import com.ibm.torrotix.zos.common.util.Console;
import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.ContainerMap;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.deploy.Resource;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Move;

public class DeployFilesTask {

    /**
     * These two predicates split directory containers into disjoint groups by the container's
     * deleted flag.
     */
    private static final Predicate<Container> DEPLOYED_CONTAINER_PREDICATE = container -> !container.isDeleted();
    private static final Predicate<Container> DELETED_CONTAINER_PREDICATE = Container::isDeleted;
	private final String artifactsDirPath;
	private final boolean isOldHfsFormat;

	public DeployFilesTask(String artifactsDirPath, boolean isOldHfsFormat) {
		this.artifactsDirPath = artifactsDirPath;
		this.isOldHfsFormat = isOldHfsFormat;
	}

	public void execute(String manifestPath, String containerMapperHfsPath, boolean deleteCurrentContents)
			throws Exception {
		PackageManifest packageManifest = PackageManifest.from(manifestPath);
        List<Container> createOrUpdateContainers = getContainers(packageManifest, DEPLOYED_CONTAINER_PREDICATE);
        List<Container> deletedContainers = getContainers(packageManifest, DELETED_CONTAINER_PREDICATE);

		ContainerMap containerMap = ContainerMap.from(containerMapperHfsPath);
		// The wipe runs before any delete or move, so moved files are not removed afterwards; it
		// covers only directories mapped to create-or-update containers.
		if (deleteCurrentContents) {
		    deleteCurrentContentsFromTargetDir(createOrUpdateContainers, containerMap);
		}

		for (Container container : deletedContainers) {
            String containerName = File.separator + container.getSourceName();
            // Each container uses the first target mapped to the separator-prefixed source name,
            // matching the lookup used by the backup task.
            File targetOutputsDir = new File(containerMap.getTargets(containerName).get(0));
            deleteFiles(container, targetOutputsDir);
        }
		
		for (Container container : createOrUpdateContainers) {
		    String containerName = File.separator + container.getSourceName();
			File targetOutputsDir = new File(containerMap.getTargets(containerName).get(0));
			moveFiles(container, targetOutputsDir);
		}
	}

    private List<Container> getContainers(PackageManifest packageManifest, Predicate<Container> predicate) {
        return packageManifest.getContainers().stream()
                .filter(Container::isDirectory)
                .filter(predicate)
                .collect(Collectors.toList());
    }

    private void deleteCurrentContentsFromTargetDir(List<Container> createOrUpdateContainers, ContainerMap containerMap) {
        Console.printProcessOutput("Deleting contents in Target Directory:");
        for (Container container : createOrUpdateContainers) {
            String containerName = File.separator + container.getSourceName();
            File targetDir = new File(containerMap.getTargets(containerName).get(0));
            // Only existing directories are removed; Ant Delete with setDir removes the directory
            // together with all its contents.
            if (targetDir.isDirectory()) {
                deleteDirectory(targetDir);
            }
        }
    }
	
	/**
	 * The source is always artifactsDir/source/name. Example: artifacts "/w", source "bin",
	 * resource "x" gives "/w/bin/x", moved to "/t/bin/x" in the old format or "/t/x" otherwise.
	 */
	private void moveFiles(Container container, File targetDir) {
		for (Resource resource : container.getResources()) {
		    String containerWithResource = container.getSourceName() + File.separator + resource.getName();
            File sourceFile = new File(artifactsDirPath, containerWithResource);
            File targetFile = isOldHfsFormat
                    ? new File(targetDir, containerWithResource)
                    : new File(targetDir, resource.getName());
			moveFile(sourceFile, targetFile);
		}
	}
	
	private void deleteFiles(Container container, File targetDir) {
        for (Resource resource : container.getResources()) {
            String containerWithResource = container.getSourceName() + File.separator + resource.getName();
            File targetFile = isOldHfsFormat
                    ? new File(targetDir, containerWithResource)
                    : new File(targetDir, resource.getName());
            // Absent paths and non-files are skipped, so deleting a file that is already gone does
            // not fail the run.
            if (targetFile.isFile()) {
                deleteFile(targetFile);
            }
        }
	}

	private void moveFile(File sourceFile, File targetFile) {
		Move move = new Move();
		move.setFile(sourceFile);
		move.setTofile(targetFile);
		// failOnError makes a failed move throw and stop the deployment; overwrite replaces an
		// existing target file.
		move.setFailOnError(true);
		move.setVerbose(true);
		move.setOverwrite(true);
		move.execute();
	}

    private void deleteFile(File file) {
        Delete delete = new Delete();
        delete.setFile(file);
        delete.setFailOnError(true);
        delete.setVerbose(true);
        delete.execute();
    }

    private void deleteDirectory(File directory) {
        Delete delete = new Delete();
        delete.setDir(directory);
        delete.setFailOnError(true);
        delete.setVerbose(true);
        delete.execute();
    }
}
