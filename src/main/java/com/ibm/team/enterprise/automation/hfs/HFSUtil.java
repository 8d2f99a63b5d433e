/*
 * Builds or extends a tar archive with Ant's Tar task, run outside any build file through the
 * caller's Project. An existing archive is moved aside and read back in as a source, so the task
 * writes one archive holding the old entries and the new ones. The moved copy is removed after the
 * task runs, whether or not it succeeded.
 */
package com.ibm.team.enterprise.automation.hfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Tar;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.TarFileSet;

public final class HFSUtil {

    private HFSUtil() {
        // Nothing to do
    }

    /**
     * Adds the files of the sets to the tar archive under the prefix. The entries an earlier call
     * put in the same archive are carried over.
     */
    public static void createTar(List<FileSet> fileSets, File tarFile, String prefix, Project project)
            throws IOException {
        Tar tar = new Tar();
        tar.setProject(project);
        tar.setDestFile(tarFile);
        Tar.TarLongFileMode longFileMode = new Tar.TarLongFileMode();
        // GNU mode stores entry names longer than the plain tar header allows instead of failing
        // on them.
        longFileMode.setValue(Tar.TarLongFileMode.GNU);
        tar.setLongfile(longFileMode);
        File earlierTar = new File(tarFile.getPath() + ".earlier");
        if (tarFile.isFile()) {
            // The task writes its destination from scratch, so the old archive is moved aside and
            // its entries are fed back in through a TarFileSet over the moved copy;
            // REPLACE_EXISTING overwrites any leftover .earlier file.
            Files.move(tarFile.toPath(), earlierTar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            TarFileSet earlierEntries = new TarFileSet();
            earlierEntries.setProject(project);
            earlierEntries.setSrc(earlierTar);
            tar.add(earlierEntries);
        }
        for (FileSet fileSet : fileSets) {
            Tar.TarFileSet tarFileSet = new Tar.TarFileSet(fileSet);
            // Every set's files go under the same prefix, while carried-over entries keep their
            // own paths.
            tarFileSet.setPrefix(prefix);
            tar.add(tarFileSet);
        }
        try {
            tar.execute();
        } finally {
            // Runs even when execute throws.
            Files.deleteIfExists(earlierTar.toPath());
        }
    }
}
