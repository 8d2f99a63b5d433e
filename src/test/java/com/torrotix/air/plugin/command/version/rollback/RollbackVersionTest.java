/*
 * Runs RollbackVersion after a real DeployVersion run. Before each test, deploy() packages version
 * 1.2 in a temporary tree and deploys it into u/bin. Each test then adds input properties, runs
 * the step through rollback(), and checks its return code, the files in u/bin, the captured log
 * and the work folder. The last two tests call RiskyArtifactHelper directly to check how risky
 * artifact names are grouped into target containers.
 */
package com.torrotix.air.plugin.command.version.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.xml.utils.common.ContainerType;
import com.torrotix.air.plugin.command.version.deployment.DeployVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Version 1.2 (server id v-app-3, whose /bin/start.sh the later v-app-4 changed too) deployed by
 * the Deploy step: start.sh updated, stop.sh created, old.sh deleted.
 */
class RollbackVersionTest {

    /**
     * JUnit gives each test a new folder, so every test starts from its own deployment.
     */
    @TempDir
    File dir;
    /**
     * deployBasePath/componentName/versionName, which here is base/APP/1.2.
     */
    File workDir;
    File target;
    /**
     * deploy() fills these and rollback() only adds to them, so an override stays in force for the
     * later calls in the same test.
     */
    Properties in = new Properties();
    String output;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileHelper.writeStringToFile(text, file.getPath());
    }

    private static String read(File file) throws Exception {
        return FileHelper.getFileContent(file.getPath()).trim();
    }

    @BeforeEach
    void deploy() throws Exception {
        workDir = new File(dir, "base/APP/1.2");
        target = new File(dir, "u/bin");
        write(new File(target, "start.sh"), "old start");
        write(new File(target, "old.sh"), "old");
        write(new File(dir, "staging/bin/start.sh"), "new start");
        write(new File(dir, "staging/bin/stop.sh"), "new stop");
        FileSet fileSet = new FileSet();
        fileSet.setProject(new Project());
        fileSet.setDir(new File(dir, "staging/bin"));
        // Packs staging/bin into package.zip, passing bin, which is also the container name used
        // by the manifest and by the hfsTargetDir mapping.
        HFSUtil.createTar(Collections.singletonList(fileSet), new File(workDir, "package.zip"), "bin", new Project());
        write(new File(workDir, "packageManifest_deploy.xml"), "<manifest><container name=\"bin\" type=\"directory\">"
                + "<resource name=\"start.sh\"/><resource name=\"stop.sh\"/></container><deleted>"
                + "<container name=\"bin\" type=\"directory\"><resource name=\"old.sh\"/></container></deleted></manifest>");
        // Key, value pairs. datasetMapping is empty, so only the HFS mapping is in play, and every
        // rollback switch starts off so that each call can turn on what it needs.
        String[] properties = {"deployBasePath", new File(dir, "base").getPath(), "componentName", "APP",
                "versionName", "1.2", "datasetMapping", "", "hfsTargetDir", "bin," + target.getPath(),
                "deleteCurrentContents", "false", "tempDsnPrefix", "USER1.TMP",
                "ispfGatewayPath", new File("stubs/bin").getAbsolutePath(), "printLogs", "true",
                "resourceId", "r-zos", "environmentId", "e-dev", "componentId", "c-app", "versionId", "v-app-3",
                "versionType", "incremental", "preventRiskyRollback", "false", "dryRunForRisky", "false",
                "checkAccess", "false", "delBackUpFiles", "false"};
        // The array must have an even length; an odd one fails with ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < properties.length; i += 2) {
            in.setProperty(properties[i], properties[i + 1]);
        }
        // Deploy must return 0 and really replace start.sh, so any later 'old start' can only come
        // from the rollback.
        assertEquals(0, new DeployVersion(in, new Properties()).execute());
        assertEquals("new start", read(new File(target, "start.sh")));
    }

    /**
     * Returns the step's return code; output is set and echoed in finally even when execute
     * throws.
     */
    private int rollback(String... properties) {
        for (int i = 0; i < properties.length; i += 2) {
            in.setProperty(properties[i], properties[i + 1]);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            return new RollbackVersion(in, new Properties()).execute();
        } finally {
            // Restored before the echo below, otherwise the echo would go back into the buffer.
            System.setOut(stdout);
            output = buffer.toString();
            stdout.print(output);
        }
    }

    @Test
    void rollsBackTheFilesAndRunsTheV1RexxOnDeltaDeployedThenDeletesTheBackup() throws Exception {
        // With delBackUpFiles true, the step must also delete backup.zip and the HFS folder from
        // the work folder.
        assertEquals(0, rollback("delBackUpFiles", "true"));
        // The folder must hold exactly old.sh and start.sh: stop.sh, which the deploy created, is
        // gone, and old.sh is back.
        assertEquals(Arrays.asList("old.sh", "start.sh"), Arrays.asList(target.list()).stream().sorted().collect(Collectors.toList()));
        assertEquals("old start", read(new File(target, "start.sh")));
        assertEquals("old", read(new File(target, "old.sh")));
        assertTrue(output.contains("Rollback REXX program"));
        // The expected arguments are the quoted deltaDeployed.xml path, "true", and then a data
        // set name under tempDsnPrefix USER1.TMP.
        assertTrue(output.contains("'\"" + new File(workDir, "deltaDeployed.xml") + "\" \"true\" \"USER1.TMP.RECEIVE."));
        assertFalse(new File(workDir, "backup.zip").exists());
        assertFalse(new File(workDir, "HFS").exists());
    }

    @Test
    void dryRunListsPreventRefusesAndNonRiskyLeavesTheRiskyFileDeployed() throws Exception {
        // Call 1: a dry run returns 0, lists the risky /bin container with start.sh, and leaves
        // stop.sh deployed.
        assertEquals(0, rollback("dryRunForRisky", "true", "preventRiskyRollback", "true"));
        assertTrue(output.contains("Target: /bin, ContainerType: directory, Resources: [start.sh]"));
        assertFalse(output.contains("TSO command"));
        assertEquals("new stop", read(new File(target, "stop.sh")));

        // Call 2: preventRiskyRollback is still true from call 1, so the step refuses with 1.
        assertEquals(1, rollback("dryRunForRisky", "false"));
        assertTrue(output.contains("Resources: [start.sh]") && output.contains(" [Error] Rollback of version 1.2 prevented"));
        assertEquals("new stop", read(new File(target, "stop.sh")));

        // Call 3: RollbackNonRiskyArtifacts rolls back everything except start.sh, using
        // deltaDeployedNonRisky.xml, which leaves start.sh out.
        assertEquals(0, rollback("preventRiskyRollback", "RollbackNonRiskyArtifacts"));
        assertEquals("new start", read(new File(target, "start.sh")));
        assertFalse(new File(target, "stop.sh").exists());
        assertEquals("old", read(new File(target, "old.sh")));
        assertTrue(output.contains(new File(workDir, "deltaDeployedNonRisky.xml") + "\" \"true\""));
        String nonRisky = read(new File(workDir, "deltaDeployedNonRisky.xml"));
        assertFalse(nonRisky.contains("start.sh"));
        assertTrue(nonRisky.contains("stop.sh") && nonRisky.contains("old.sh"));
    }

    @Test
    void choosesTheV2RexxWhenTheBackupHoldsDatasetPropertiesAndRefusesFullOrUndeployedVersions() throws Exception {
        // Packing backupDatasetProperties.xml into workDir/backup.zip switches the step to the
        // RollbackV2 program.
        write(new File(dir, "v2/backupDatasetProperties.xml"), "<properties/>");
        FileSet fileSet = new FileSet();
        fileSet.setProject(new Project());
        fileSet.setDir(new File(dir, "v2"));
        HFSUtil.createTar(Collections.singletonList(fileSet), new File(workDir, "backup.zip"), "", new Project());
        assertEquals(0, rollback());
        assertTrue(output.contains("RollbackV2 REXX program"));
        assertTrue(output.contains("\"" + new File(workDir, "backupDatasetProperties.xml") + "\" \"true\""));
        assertEquals("old start", read(new File(target, "start.sh")));

        assertEquals(1, rollback("versionType", "FULL"));
        assertTrue(output.contains(" [Error] Rollback is not supported for full version 1.2"));
        // Upper-case INCREMENTAL passes the type check, so the refusal comes from version 2.0,
        // which has no deployment in this test.
        assertEquals(1, rollback("versionType", "INCREMENTAL", "versionName", "2.0"));
        assertTrue(output.contains(" [Error] Version 2.0 is not deployed"));
    }

    /**
     * Builds the [{"name": ...}] array that the helpers read.
     */
    private static JSONArray names(String... names) throws Exception {
        JSONArray array = new JSONArray();
        for (String name : names) {
            array.put(new JSONObject().put("name", name));
        }
        return array;
    }

    @Test
    void mapsRiskyDataSetsToTheirTargetsIgnoringHlqsAndMergingSharedTargets() throws Exception {
        Map<String, List<String>> mapping = new HashMap<>();
        mapping.put("SRC.X.LOAD", new ArrayList<>(Collections.singletonList("T.LOAD")));
        mapping.put("SRC.Y.LOAD", new ArrayList<>(Arrays.asList("T.LOAD", "T2.LOAD")));
        mapping.put("SRC.X.SEQ", new ArrayList<>(Collections.singletonList("T.SEQ")));
        // H1.X.LOAD and H2.Y.LOAD match SRC.X.LOAD and SRC.Y.LOAD even though their first
        // qualifiers differ. So MEMA, MEMB and MEMC go to T.LOAD, MEMC also goes to T2.LOAD, T.SEQ
        // gets no members, and /bin/a.sh is ignored, giving 3 containers.
        JSONArray risky = names("H1.X.LOAD(MEMA)", "H1.X.LOAD(MEMB)", "H2.Y.LOAD(MEMC)", "H1.X.SEQ", "/bin/a.sh");

        List<RiskyArtifact> artifacts = RiskyArtifactHelper.getMvsTargetContainerResourceForRiskyArtifacts(risky, mapping, 1);
        assertEquals(3, artifacts.size());
        // indexOf with a fresh RiskyArtifact finds the entry, so equals must ignore the resources.
        RiskyArtifact load = artifacts.get(artifacts.indexOf(new RiskyArtifact("T.LOAD", ContainerType.PDS)));
        assertEquals(Arrays.asList("MEMA", "MEMB", "MEMC"), new ArrayList<>(load.getResources()).stream().sorted().collect(Collectors.toList()));
        assertEquals(Collections.singleton("MEMC"), artifacts.get(artifacts.indexOf(new RiskyArtifact("T2.LOAD", ContainerType.PDS))).getResources());
        assertTrue(artifacts.get(artifacts.indexOf(new RiskyArtifact("T.SEQ", ContainerType.SEQUENTIAL))).getResources().isEmpty());

        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> RiskyArtifactHelper.getMvsTargetContainerResourceForRiskyArtifacts(names("H1.X.SEQ"), mapping, 0));
        assertEquals("Missing container mapping for risky artifact - H1.X.SEQ", missing.getMessage());
    }

    @Test
    void mapsRiskyFilesToTheirMappedDirectoriesOnly() throws Exception {
        Map<String, List<String>> mapping = Collections.singletonMap("/bin", Collections.singletonList("/u/bin"));
        List<RiskyArtifact> artifacts = RiskyArtifactHelper.getHfsTargetContainerResourceForRiskyArtifacts(
                names("/bin/a.sh", "APP.LOAD(PGM)", "/bin/b.sh"), mapping);
        assertEquals(1, artifacts.size());
        // Unlike the data set case, the container keeps its source path /bin rather than the
        // mapped /u/bin.
        assertEquals(new RiskyArtifact("/bin", ContainerType.DIRECTORY), artifacts.get(0));
        assertEquals(Arrays.asList("a.sh", "b.sh"), new ArrayList<>(artifacts.get(0).getResources()));

        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> RiskyArtifactHelper.getHfsTargetContainerResourceForRiskyArtifacts(names("/conf/x.cfg"), mapping));
        assertEquals("Missing container mapping for risky artifact - /conf", missing.getMessage());
    }
}
