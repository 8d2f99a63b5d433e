/*
 * Wraps Apache Ant's Untar task so a tar archive can be unpacked from plain Java code.
 */
package com.torrotix.air.plugin.command.version.common;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Untar;

public final class TarUtil {

    private TarUtil() {
        // Nothing to do
    }

    /**
     * Extracts the tar archive into the folder; files already there are overwritten.
     */
    public static void untar(String destDir, String archive) {
        // Each call builds its own initialized Project, so calls share no Ant state.
        Project project = new Project();
        project.init();
        Untar untar = new Untar();
        untar.setProject(project);
        untar.setSrc(new File(archive));
        untar.setDest(new File(destDir));
        untar.setOverwrite(true);
        // Runs synchronously; failures surface as Ant's unchecked BuildException.
        untar.execute();
    }
}
