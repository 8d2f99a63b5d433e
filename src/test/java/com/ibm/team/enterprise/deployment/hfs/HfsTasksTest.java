/*
 * Runs the HFS backup and deploy tasks on a temporary tree: a work folder holding a package
 * manifest, an HFS container map and the new files, plus target folders holding older copies.
 * layOut builds that tree for either layout. Each test then reads deltaDeployed.xml, the unpacked
 * backup.zip or the target folders. The manifest deploys bin/a.sh and bin/b.sh and deletes
 * lib/old.so and lib/gone.so, so the cases cover created, updated, deleted and never-present
 * files.
 */
package com.ibm.team.enterprise.deployment.hfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackResource;
import com.torrotix.air.plugin.command.version.common.TarUtil;
import com.torrotix.air.plugin.command.version.mappings.ContainerMapperHfsXml;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HfsTasksTest {

    private static final String MANIFEST = "<manifest>\n"
            + " <container name=\"bin\" type=\"directory\">"
            + "<resource name=\"a.sh\" type=\"file\"/><resource name=\"b.sh\" type=\"file\"/></container>\n"
            + " <deleted><container name=\"lib\" type=\"directory\">"
            + "<resource name=\"old.so\" type=\"file\"/><resource name=\"gone.so\" type=\"file\"/></container></deleted>\n"
            + "</manifest>\n";

    @TempDir
    File dir;

    private File workDir;
    private File binTarget;
    private File libTarget;

    private void layOut(String layoutAttribute, String binFolder, String libFolder) throws Exception {
        workDir = new File(dir, "work");
        binTarget = new File(dir, "u/bin");
        libTarget = new File(dir, "u/lib");
        // The attribute is spliced into the opening tag: passing hfsLayout="old" marks the old
        // layout, and an empty string keeps the default.
        write(new File(workDir, "packageManifest_deploy.xml"), MANIFEST.replace("<manifest>", "<manifest" + layoutAttribute + ">"));
        Map<String, String> map = new LinkedHashMap<>();
        map.put("/bin", binTarget.getPath());
        map.put("/lib", libTarget.getPath());
        write(new File(workDir, "containerMapperHFS.xml"), ContainerMapperHfsXml.from(map));
        write(new File(workDir, "bin/a.sh"), "new a");
        write(new File(workDir, "bin/b.sh"), "new b");
        // binFolder and libFolder are empty for the new layout, and bin/ or lib/ for the old one,
        // where each container keeps its own folder under the target.
        write(new File(binTarget, binFolder + "a.sh"), "old a");
        // stale.sh is in no manifest; it shows which steps leave unlisted target files alone and
        // which wipe them.
        write(new File(binTarget, binFolder + "stale.sh"), "stale");
        write(new File(libTarget, libFolder + "old.so"), "old so");
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileHelper.writeStringToFile(text, file.getPath());
    }

    private static String read(File file) throws Exception {
        return FileHelper.getFileContent(file.getPath()).trim();
    }

    @Test
    void backupSplitsCreatedAndUpdatedFilesAndArchivesTheReplacedOnes() throws Exception {
        layOut("", "", "");
        // The flag is false here and true in the old-layout test, following the layout that was
        // laid out.
        BackupFilesTask.executeTask(false, workDir.getPath());

        RollbackManifest delta = RollbackManifest.from(new File(workDir, "deltaDeployed.xml").getPath());
        // b.sh had no copy in the target, so it counts as created and missing; a.sh had one, so it
        // counts as updated.
        assertEquals(Arrays.asList("b.sh"), names(delta.getCreatedContainers().get(0)));
        assertTrue(delta.getCreatedContainers().get(0).getResources().get(0).isMissing());
        assertEquals(Arrays.asList("a.sh"), names(delta.getUpdatedContainers().get(0)));
        RollbackContainer deleted = delta.getDeletedContainers().get(0);
        // Resources keep manifest order; old.so existed in the target and gone.so never did, so
        // only gone.so is marked missing.
        assertEquals(Arrays.asList("old.so", "gone.so"), names(deleted));
        assertFalse(deleted.getResources().get(0).isMissing());
        assertTrue(deleted.getResources().get(1).isMissing());

        File restored = new File(dir, "restored");
        // Unpacked into a separate folder so the archive's HFS/container/file entries can be read
        // as plain files.
        TarUtil.untar(restored.getPath(), new File(workDir, "backup.zip").getPath());
        assertEquals("old a", read(new File(restored, "HFS/bin/a.sh")));
        assertEquals("old so", read(new File(restored, "HFS/lib/old.so")));
        // Created files have nothing to back up, and unlisted files are not archived.
        assertFalse(new File(restored, "HFS/bin/b.sh").exists());
        assertFalse(new File(restored, "HFS/bin/stale.sh").exists());
    }

    @Test
    void oldLayoutKeepsTheContainerFolderUnderTheTarget() throws Exception {
        layOut(" hfsLayout=\"old\"", "bin/", "lib/");
        BackupFilesTask.executeTask(true, workDir.getPath());
        new DeployFilesTask(workDir.getPath(), true).execute(new File(workDir, "packageManifest_deploy.xml").getPath(),
                new File(workDir, "containerMapperHFS.xml").getPath(), false);

        RollbackManifest delta = RollbackManifest.from(new File(workDir, "deltaDeployed.xml").getPath());
        // a.sh counts as updated only because the backup looked for it under u/bin/bin, the target
        // plus the container folder.
        assertEquals(Arrays.asList("a.sh"), names(delta.getUpdatedContainers().get(0)));
        assertEquals("new a", read(new File(binTarget, "bin/a.sh")));
        assertEquals("new b", read(new File(binTarget, "bin/b.sh")));
        // The last deploy argument is false here, so the unlisted stale.sh survives, while
        // lib/old.so is removed because the manifest deletes it.
        assertTrue(new File(binTarget, "bin/stale.sh").exists());
        assertFalse(new File(libTarget, "lib/old.so").exists());
    }

    @Test
    void newLayoutMovesIntoTheTargetAfterWipingItWhenAsked() throws Exception {
        layOut("", "", "");
        new DeployFilesTask(workDir.getPath(), false).execute(new File(workDir, "packageManifest_deploy.xml").getPath(),
                new File(workDir, "containerMapperHFS.xml").getPath(), true);

        // With the last deploy argument true, the target is wiped and refilled: stale.sh is gone,
        // and a.sh no longer sits in the work folder, so the files are moved rather than copied.
        assertEquals("new a", read(new File(binTarget, "a.sh")));
        assertEquals("new b", read(new File(binTarget, "b.sh")));
        assertFalse(new File(binTarget, "stale.sh").exists());
        assertFalse(new File(workDir, "bin/a.sh").exists());
        assertFalse(new File(libTarget, "old.so").exists());
    }

    private static List<String> names(RollbackContainer container) {
        return container.getResources().stream().map(RollbackResource::getName).collect(Collectors.toList());
    }
}
