/*
 * An Ant task that classifies package files against the current target directories and archives
 * the copies that would be overwritten or deleted. It first merges any containers already in
 * deltaDeployed.xml. It then resolves each directory container of packageManifest_deploy.xml to a
 * target directory through containerMapperHFS.xml. Files absent from the target are recorded as
 * created. Existing files are recorded as updated and backed up. Deleted containers record every
 * file and back up the ones present. The combined DeltaManifest overwrites deltaDeployed.xml.
 * setVersionWorkDir and setOldVersionIdentifier must run before execute; executeTask does this
 * itself.
 */
package com.ibm.team.enterprise.deployment.hfs;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;
import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.xml.utils.common.ContainerType;
import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.ContainerMap;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.deploy.Resource;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackResource;
import com.torrotix.air.plugin.command.version.deployment.DeltaDeployedXml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Echo;
import org.apache.tools.ant.taskdefs.Taskdef;
import org.apache.tools.ant.types.FileSet;

public class BackupFilesTask extends Task {

	/**
	 * Temporary Ant includes file in the version work directory, rewritten and then deleted for
	 * each container that is backed up.
	 */
	private static final String TEMP_INCLUDES_FILE = "deltaDeployed.asHFSFileSet";
	private static final String HFS_DIR = "HFS";
	private String versionWorkDir;
	/**
	 * When true, target paths get "/sourceContainer" appended to the mapped directory; see
	 * getTargetDirPath.
	 */
	private boolean oldVersionIdentifier;
	/**
	 * Holds the merged contents of an existing deltaDeployed.xml plus the HFS containers found
	 * during execute, and is serialized at the end of execute.
	 */
	private final DeltaManifest deltaManifest = new DeltaManifest();
	
	public static void executeTask(boolean oldVersionIdentifier,
									String componentVersionWorkingDir) {
		Project ant = new Project();
		ant.init();

		// The taskdef has to execute first so that the project can resolve the name backupHFSFiles
		// in the createTask call below.
		Taskdef taskdef = (Taskdef) ant.createTask("taskdef");
		taskdef.setName("backupHFSFiles");
		taskdef.setClassname(BackupFilesTask.class.getName());
		taskdef.execute();

		BackupFilesTask backupFilesTask = (BackupFilesTask) ant.createTask("backupHFSFiles");
		backupFilesTask.setOldVersionIdentifier(oldVersionIdentifier);
		backupFilesTask.setVersionWorkDir(componentVersionWorkingDir);
		backupFilesTask.execute();
	}
	
	@Override
	public void execute() throws BuildException {
		try {
			String deltaDeployedXmlFilePath = versionWorkDir + File.separator + "deltaDeployed.xml";
			// Earlier entries are read first so they are kept when the same file is overwritten at
			// the end.
			if (FileHelper.isFileExist(deltaDeployedXmlFilePath)) {
			    addMvsContainers(deltaDeployedXmlFilePath);
			}
			ContainerMap containerMap = ContainerMap.from(versionWorkDir + File.separator + "containerMapperHFS.xml");

			String manifestFilePath = versionWorkDir + File.separator + "packageManifest_deploy.xml";
			PackageManifest packageManifest = PackageManifest.from(manifestFilePath);
			// Only directory containers are considered, from both the added and the deleted lists
			// of the manifest.
			List<Container> deployPackageContainers = getHfsContainers(packageManifest.getAddedContainers());
            List<Container> deletedPackageContainers = getHfsContainers(packageManifest.getDeletedContainers());
			for (Container deployPackageContainer : deployPackageContainers) {
				String targetDirPath = getTargetDirPath(containerMap, deployPackageContainer.getSourceContainerName());
				// One container can yield both a created entry for its missing files and an
				// updated entry for its existing files; only existing files are archived, since a
				// created file has no prior copy.
				Optional<RollbackContainer> createdRollbackContainer =
						getCreatedRollbackContainer(deployPackageContainer, targetDirPath);
				createdRollbackContainer.ifPresent(deltaManifest::addCreatedContainer);
				Optional<RollbackContainer> updatedRollbackContainer =
						getUpdatedRollbackContainer(deployPackageContainer, targetDirPath);

				if (updatedRollbackContainer.isPresent()) {
					deltaManifest.addUpdatedContainer(updatedRollbackContainer.get());
					List<String> backupFiles = getBackupFilesFromUpdatedContainer(updatedRollbackContainer.get());
					addBackupFilesToArchive(backupFiles, targetDirPath, deployPackageContainer.getSourceContainerName());
				}
			}
			
			for (Container deletedPackageContainer : deletedPackageContainers) {
				String targetDirPath = getTargetDirPath(containerMap, deletedPackageContainer.getSourceContainerName());
                // Each deleted container gets an entry, even when it has no resources.
                RollbackContainer deletedRollbackContainer = getDeletedRollbackContainer(deletedPackageContainer, targetDirPath);
                deltaManifest.addDeletedContainer(deletedRollbackContainer);
                List<String> backupFiles = getBackupFilesFromDeletedContainer(deletedRollbackContainer);
                // The list is empty when the target directory is missing or none of the files
                // exist, and in that case no archive step runs.
                if(!backupFiles.isEmpty()) {
                    addBackupFilesToArchive(backupFiles, targetDirPath, deletedPackageContainer.getSourceContainerName());
                }
            }

			// Written back to the path it was read from, now also holding the HFS containers.
			String deltaDeployedXml = DeltaDeployedXml.from(deltaManifest);
			FileHelper.writeStringToFile(deltaDeployedXml, deltaDeployedXmlFilePath);
			
		} catch (Exception e) {
		    e.printStackTrace();
			throw new BuildException(e);
	    }
	}
	
	private void addMvsContainers(String deltaDeployedXmlFilePath) 
	        throws XMLStreamException, IOException {
	    RollbackManifest rollbackManifest = RollbackManifest.from(deltaDeployedXmlFilePath);
	    deltaManifest.addAllCreatedContainers(rollbackManifest.getCreatedContainers());
	    deltaManifest.addAllUpdatedContainers(rollbackManifest.getUpdatedContainers());
	    deltaManifest.addAllDeletedContainers(rollbackManifest.getDeletedContainers());
	}
	
	/**
	 * Returns empty when every file already exists; otherwise the container holds only the missing
	 * files and is itself flagged missing when the target directory does not exist either.
	 */
	private Optional<RollbackContainer> getCreatedRollbackContainer(Container deployPackageContainer, String targetDirPath) {
		List<RollbackResource> createdResources =
				getCreatedRollbackResources(deployPackageContainer.getResources(), targetDirPath);
		
		if (createdResources.isEmpty()) {
			return Optional.empty();
		}
		
		RollbackContainer rollbackContainer =
				new RollbackContainer(deployPackageContainer.getSourceContainerName(), ContainerType.DIRECTORY);

		if (FileHelper.isDirectoryNotExist(targetDirPath)) {
			rollbackContainer.setMissing();
		}
		
		rollbackContainer.addResources(createdResources);
		if (deployPackageContainer.getDeployType() != null) {
			rollbackContainer.setDeployType(deployPackageContainer.getDeployType());
		}
		
		return Optional.of(rollbackContainer);
	}
	
	/**
	 * Keeps only files that exist in the target; no directory check is needed, because an existing
	 * file implies that its directory exists.
	 */
	private Optional<RollbackContainer> getUpdatedRollbackContainer(Container deployPackageContainer, String targetDirPath) {
		List<RollbackResource> updatedResources =
				getUpdatedRollbackResources(deployPackageContainer.getResources(), targetDirPath);
		
		if(updatedResources.isEmpty()) {
			return Optional.empty();
		}
		
		RollbackContainer rollbackContainer =
				new RollbackContainer(deployPackageContainer.getSourceContainerName(), ContainerType.DIRECTORY);
		
		rollbackContainer.addResources(updatedResources);
		if (deployPackageContainer.getDeployType() != null) {
			rollbackContainer.setDeployType(deployPackageContainer.getDeployType());
		}
		
		return Optional.of(rollbackContainer);
	}

	/**
	 * Unlike the created and updated cases, every resource is recorded, each flagged missing on
	 * its own if its file is absent.
	 */
	private RollbackContainer getDeletedRollbackContainer(Container container, String targetDirPath) {
        RollbackContainer rollbackContainer =
                new RollbackContainer(container.getSourceContainerName(), ContainerType.DIRECTORY);
        
        if (FileHelper.isDirectoryNotExist(targetDirPath)) {
            rollbackContainer.setMissing();
        }
        if (container.getDeployType() != null) {
            rollbackContainer.setDeployType(container.getDeployType());
        }
        
        List<RollbackResource> deletedResources = getDeletedRollbackResources(container.getResources(), targetDirPath);
        rollbackContainer.addResources(deletedResources);
        return rollbackContainer;
	}
	
	private List<String> getBackupFilesFromUpdatedContainer(RollbackContainer updatedContainer) {
		return updatedContainer.getResources()
				.stream()
				.map(RollbackResource::getName)
				.collect(Collectors.toList());
	}
	/**
	 * A missing directory short-circuits to an empty list; otherwise only names of files still
	 * present are returned.
	 */
	private List<String> getBackupFilesFromDeletedContainer(RollbackContainer rollbackContainer) {
        if(rollbackContainer.isMissing()) {
            return new ArrayList<>();
        }
        return rollbackContainer.getResources().stream()
             .filter(rollbackResource -> !rollbackResource.isMissing())
             .map(RollbackResource::getName)
             .collect(Collectors.toList());
    }
	
	private List<Container> getHfsContainers(List<Container> containers) {
		return containers.stream().filter(Container::isDirectory).collect(Collectors.toList());
	}

	private List<RollbackResource> getCreatedRollbackResources(
			Collection<Resource> packageContainerResources, String targetDirPath) {
		return packageContainerResources.stream()
				.map(resource -> createRollbackResource(targetDirPath, resource))
				.filter(RollbackResource::isMissing)
				.collect(Collectors.toList());
	}
	
	private List<RollbackResource> getUpdatedRollbackResources(Collection<Resource> packageContainerResources,
			String targetDirPath) {
		return packageContainerResources.stream()
				.map(resource -> createRollbackResource(targetDirPath, resource))
				.filter(rollbackResource -> !rollbackResource.isMissing())
				.collect(Collectors.toList());
	}

	private List<RollbackResource> getDeletedRollbackResources(Collection<Resource> packageContainerResources,
			String targetDirPath) {
		return packageContainerResources.stream()
				.map(resource -> createRollbackResource(targetDirPath, resource))
				.collect(Collectors.toList());
	}

	/**
	 * Each resource is typed "file" and checked at targetDirPath plus separator plus name; for
	 * example, "/u/out" and "a.txt" check "/u/out/a.txt".
	 */
	private RollbackResource createRollbackResource(String targetDirPath, Resource resource) {
		RollbackResource rollbackResource = new RollbackResource(resource.getName(), "file");
		String resourceFilePath = targetDirPath + File.separator + resource.getName();
		if (FileHelper.isFileNotExist(resourceFilePath)) {
			rollbackResource.setMissing();
		}
		
		if (resource.getResourceDeployType() != null) {
			rollbackResource.setDeployType(resource.getResourceDeployType());
		}
		
		return rollbackResource;
	}
	
	/**
	 * Uses the first target mapped to "/" plus the source name and canonicalizes it. Example:
	 * source "bin" mapped to "/u/out" gives "/u/out", or "/u/out/bin" when oldVersionIdentifier is
	 * true.
	 */
	private String getTargetDirPath(ContainerMap containerMap, String sourceContainerName) 
	        throws IOException {
		String containerName = File.separator + sourceContainerName;
		File targetOutputsDir = new File(containerMap.getTargets(containerName).get(0));
		return oldVersionIdentifier
				? targetOutputsDir.getCanonicalPath() + containerName
				: targetOutputsDir.getCanonicalPath();
	}
	
	/**
	 * Lists the files in the includes file, builds a FileSet rooted at the target directory from
	 * it, logs the matches, and adds them to backup.zip under HFS plus separator plus the source
	 * container name.
	 */
	private void addBackupFilesToArchive(List<String> backupFiles, String targetDirPath, String sourceContainerName) 
	        throws IOException {
		File includesFile = new File(versionWorkDir + File.separator + TEMP_INCLUDES_FILE);
		writeFilesToBackupInIncludesFile(backupFiles, includesFile);
		FileSet fileSet = createFileSet(targetDirPath, includesFile);
		printFilesLog(targetDirPath, fileSet);
		
		File backupZipFile = new File(versionWorkDir, "backup.zip");
		HFSUtil.createTar(
				Collections.singletonList(fileSet),
				backupZipFile,
				HFS_DIR + File.separator + sourceContainerName,
				this.getProject());
		// The includes file is removed after each container so the next call writes a fresh list;
		// if removal fails, the method throws.
		if (includesFile.exists() && !includesFile.delete()) {
			throw new RuntimeException("Failed to delete temporary includes File " + includesFile.getCanonicalPath());
		}
	}

	/**
	 * Ant reads each line as an include pattern relative to the FileSet directory, so one name per
	 * line selects that file.
	 */
	private void writeFilesToBackupInIncludesFile(List<String> backupFiles, File includesFile) throws IOException {
		try (
			OutputStream os = Files.newOutputStream(includesFile.toPath());
			OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
			PrintWriter includesFileWriter = new PrintWriter(new BufferedWriter(osw))
		){
			for (String backupFile : backupFiles) {
				includesFileWriter.println(backupFile);
			}
		}
	}

	private FileSet createFileSet(String targetDirPath, File includesFile) {
		FileSet fileSet = new FileSet();
		fileSet.setProject(this.getProject());
		fileSet.setDir(new File(targetDirPath));
		fileSet.setIncludesfile(includesFile);
		return fileSet;
	}

	private void printFilesLog(String targetDirPath, FileSet fileSet) {
		printLine("\tAdding following files from " + targetDirPath + " to backup");
		// Only files that actually match in the target directory are listed, not every name
		// written to the includes file.
		fileSet.stream().forEach(resource -> printLine("\t\t" + resource.getName()));
	}

	private void printLine(String s) {
		Echo echo = new Echo();
		echo.setMessage(s);
		echo.execute();
	}
	
	public void setVersionWorkDir(final String versionWorkDir) {
		this.versionWorkDir = versionWorkDir;
	}

	public void setOldVersionIdentifier(final boolean oldVersionIdentifier) {
		this.oldVersionIdentifier = oldVersionIdentifier;
	}
}
