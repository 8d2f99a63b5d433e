/*
 * Runs DeployVersion on the work folder base/comp/1.0, which holds a package manifest and a
 * package.zip tarred from per-container staging folders. A first run with a bad HFS target fails,
 * and a second run with a real directory succeeds. The test then checks what DeployedVersion reads
 * back. A second test places member files in the DATASET_CATALOG directory and checks that
 * PDSChecker lists only members of added PDS containers that already exist on their mapped
 * targets.
 */
package com.torrotix.air.plugin.command.version.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.xml.utils.common.DeployedVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployVersionTest {

    @TempDir
    File dir;

    /**
     * Parent folders are created first, so nested paths such as the work folder can be written
     * directly.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileHelper.writeStringToFile(text, file.getPath());
    }

    /**
     * Stages one file, whose content is its own name, under staging/container and tars that folder
     * into packageZip under the container name. It is called once per container with the same zip.
     */
    private void addToPackage(File packageZip, String container, String resource) throws Exception {
        write(new File(dir, "staging/" + container + "/" + resource), resource);
        FileSet fileSet = new FileSet();
        fileSet.setProject(new Project());
        fileSet.setDir(new File(dir, "staging/" + container));
        HFSUtil.createTar(Collections.singletonList(fileSet), packageZip, container, new Project());
    }

    @Test
    void deploysDatasetsAndFilesOfTheWorkFolderAndStopsOnAnUnmappedContainer() throws Exception {
        File workDir = new File(dir, "base/comp/1.0");
        write(new File(workDir, "packageManifest_deploy.xml"), "<manifest>"
                + "<container name=\"APP.LOAD\" type=\"PDS\"><resource name=\"PGM1\" type=\"load\"/></container>"
                + "<container name=\"bin\" type=\"directory\"><resource name=\"a.sh\" type=\"file\"/></container>"
                + "</manifest>");
        File packageZip = new File(workDir, "package.zip");
        addToPackage(packageZip, "APP.LOAD", "PGM1");
        addToPackage(packageZip, "bin", "a.sh");
        File target = new File(dir, "u/bin");
        Properties in = new Properties();
        in.setProperty("deployBasePath", new File(dir, "base").getPath());
        in.setProperty("componentName", "comp");
        in.setProperty("versionName", "1.0");
        // Each line pairs a source pattern with a target. APP.* maps APP.LOAD to PROD.LOAD, and
        // the OTHER.LOAD line matches nothing in this package.
        in.setProperty("datasetMapping", "OTHER.LOAD,X.LOAD\nAPP.*,PROD.LOAD");
        in.setProperty("hfsTargetDir", "conf,/nowhere");
        in.setProperty("deleteCurrentContents", "false");
        in.setProperty("tempDsnPrefix", "USER1.TMP");
        in.setProperty("ispfGatewayPath", new File("stubs/bin").getAbsolutePath());

        // With hfsTargetDir set to conf,/nowhere, the run returns 1 and leaves no
        // DeployManifestMvs.xml in the work folder.
        assertEquals(1, new DeployVersion(in, new Properties()).execute());
        assertFalse(new File(workDir, "DeployManifestMvs.xml").exists());

        in.setProperty("hfsTargetDir", target.getPath());
        // With an existing directory as the target, the same inputs deploy, and a.sh is written
        // with its staged content.
        assertEquals(0, new DeployVersion(in, new Properties()).execute());
        assertEquals("a.sh", FileHelper.getFileContent(new File(target, "a.sh").getPath()).trim());
        // DeployedVersion finds the work folder from the same inputs. It reads PROD.LOAD as the
        // target of APP.LOAD and bin as a created container in the rollback manifest.
        DeployedVersion deployedVersion = new DeployedVersion(in);
        assertTrue(deployedVersion.exist());
        assertEquals(Arrays.asList("PROD.LOAD"), deployedVersion.getPackageManifest().getContainers().get(0).getTargetContainers());
        assertEquals("bin", deployedVersion.getRollbackManifest().getCreatedContainers().get(0).getName());
        assertTrue(new File(workDir, "DeployManifestMvs.xml").exists());
    }

    @Test
    void pdsCheckerFindsTheMembersOfAddedPdsContainersOnTheirTargets() throws Exception {
        // In this catalog each dataset is a folder and each member a file within it.
        File catalog = new File(System.getenv("DATASET_CATALOG"));
        write(new File(catalog, "PDSCHK.T1/PGM1"), "old");
        write(new File(catalog, "PDSCHK.T2/PGM2"), "old");
        String manifest = new File(dir, "manifest.xml").getPath();
        // S.OLD sits under deleted, so its PGM1 on PDSCHK.T1 must not be reported even though that
        // file exists.
        write(new File(manifest), "<manifest>"
                + "<container name=\"S.LOAD\" type=\"PDS\"><resource name=\"PGM1\"/><resource name=\"PGM2\"/></container>"
                + "<deleted><container name=\"S.OLD\" type=\"PDS\"><resource name=\"PGM1\"/></container></deleted>"
                + "</manifest>");
        String mapper = new File(dir, "containerMapper.xml").getPath();
        write(new File(mapper), "<maps>"
                + "<map><sourceContainer name=\"S.LOAD\"/><targetContainers><targetContainer name=\"PDSCHK.T1\"/>"
                + "<targetContainer name=\"DUMMY\"/><targetContainer name=\"PDSCHK.T2\"/></targetContainers></map>"
                + "<map><sourceContainer name=\"S.OLD\"/><targetContainers><targetContainer name=\"PDSCHK.T1\"/></targetContainers></map>"
                + "</maps>");
        // The catalog folders are cleaned in finally, so the planted members do not outlive a
        // failing assertion.
        try {
            // Targets are checked in mapper order, and the DUMMY target has no folder, which
            // leaves one existing member on each of T1 and T2, written as DSN(MEMBER).
            assertEquals(Arrays.asList("PDSCHK.T1(PGM1)", "PDSCHK.T2(PGM2)"),
                    PDSChecker.getListOfExistingPdsMembers(manifest, mapper));
        } finally {
            FileHelper.cleanDirectory(new File(catalog, "PDSCHK.T1").getPath());
            FileHelper.cleanDirectory(new File(catalog, "PDSCHK.T2").getPath());
        }
    }
}
