/*
 * Runs GenerateVersionArtifactInfo twice against the work folder
 * deployBasePath/componentName/versionName, which holds a package manifest, a mapper and
 * deltaDeployed.xml. For version 1.0 the folder exists: members are selected by target dataset and
 * deployAction, and templateText is rendered once for each. Version 2.0 has no folder, so members
 * come from the manifest fetched for versionId without those filters. Both runs write text and
 * count into the same out Properties, overwriting them.
 */
package com.torrotix.air.plugin.command.generate.artifact.info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.torrotix.zos.common.util.FileHelper;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateVersionArtifactInfoTest {

    @TempDir
    File dir;

    @Test
    void rendersADeployedVersionAndOneFromTheServer() throws Exception {
        // The trailing slash is needed because the file names below are appended directly.
        String workDir = dir + "/APP/1.0/";
        new File(workDir).mkdirs();
        FileHelper.writeStringToFile("<manifest><container name=\"APP.LOAD\" type=\"PDS\">"
                + "<resource name=\"PGMA\" type=\"member\"/><resource name=\"PGMB\" type=\"member\"/></container></manifest>",
                workDir + "packageManifest_deploy.xml");
        FileHelper.writeStringToFile("<maps><map><sourceContainer name=\"APP.LOAD\"/><targetContainers>"
                + "<targetContainer name=\"PROD.LOAD\"/></targetContainers></map></maps>", workDir + "containerMapper.xml");
        // Only PGMB appears under created on the target PROD.LOAD, so the created filter keeps it
        // alone.
        FileHelper.writeStringToFile("<manifest><created><container name=\"PROD.LOAD\" type=\"PDS\">"
                + "<resource name=\"PGMB\" type=\"member\" missing=\"true\"/></container></created></manifest>",
                workDir + "deltaDeployed.xml");
        // The keys this test does not use are set to empty strings.
        Properties in = new Properties();
        for (String key : new String[] {"deployTypeName", "srcDatasetName", "memberName", "custProperties", "resourceId",
                "currentVersionId"}) {
            in.setProperty(key, "");
        }
        in.setProperty("loopType", "Member");
        in.setProperty("datasetName", "PROD.LOAD");
        in.setProperty("templateText", "${dataset}(${member})");
        in.setProperty("orderBy", "Descending");
        in.setProperty("deployAction", "created");
        in.setProperty("deployBasePath", dir.getPath());
        in.setProperty("componentName", "APP");
        in.setProperty("versionName", "1.0");
        in.setProperty("versionType", "FULL");
        in.setProperty("versionId", "v-app-1");

        Properties out = new Properties();
        assertEquals(0, new GenerateVersionArtifactInfo(in, out).execute());
        // ${dataset} renders the target name, and the count is one because only PGMB matched.
        assertEquals("PROD.LOAD(PGMB)", out.getProperty("text"));
        assertEquals("1", out.getProperty("count"));

        // Not deployed here: the stand-in server's manifest of v-app-1, the target and action filters dropped.
        in.setProperty("versionName", "2.0");
        in.setProperty("templateText", "${sourceDataset}(${member})");
        assertEquals(0, new GenerateVersionArtifactInfo(in, out).execute());
        // Descending order puts PGMB before PGMA, the lines are joined by a newline, and
        // ${sourceDataset} gives the package name APP.LOAD.
        assertEquals("APP.LOAD(PGMB)\nAPP.LOAD(PGMA)", out.getProperty("text"));
        assertEquals("2", out.getProperty("count"));
    }
}
