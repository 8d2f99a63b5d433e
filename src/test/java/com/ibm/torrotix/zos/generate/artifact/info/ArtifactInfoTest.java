/*
 * Checks ArtifactInfo text generation against a small deployed version. The package manifest has a
 * two-member PDS mapped to two targets, a sequential data set, a directory and deleted members,
 * and the rollback manifest records what the deploy created, updated and deleted per target. Each
 * loop type renders the template once per item and target, and filters narrow the items.
 * checkForUnresolvedProperty reports ${...} placeholders left in the text.
 */
package com.ibm.torrotix.zos.generate.artifact.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.generate.artifact.info.utils.CustomPropertiesParser;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtifactInfoTest {

    @TempDir
    File dir;

    private PackageManifest manifest;
    private RollbackManifest delta;

    @BeforeEach
    void readDeployedVersion() throws Exception {
        // The container map sends S.LOAD to both T1.LOAD and T2.LOAD, so every S.LOAD member
        // renders twice, and sends S.PARM to T1.PARM only.
        manifest = PackageManifest.from(write("manifest.xml", "<manifest>"
                + "<container name=\"S.LOAD\" type=\"PDS\" deployType=\"LOAD\">"
                + " <resource name=\"M1\" type=\"member\"><property name=\"owner\" value=\"a\"/></resource>"
                + " <resource name=\"M2\" type=\"member\" deployType=\"CICS\"><property name=\"member\" value=\"no\"/></resource>"
                + "</container>"
                + "<container name=\"S.PARM\" type=\"sequential\" deployType=\"PARM\"/>"
                + "<container name=\"bin\" type=\"directory\" deployType=\"SH\"><resource name=\"a.sh\" type=\"file\"/></container>"
                + "<deleted><container name=\"S.LOAD\" type=\"PDS\">"
                + " <resource name=\"D1\" type=\"member\"/><resource name=\"D2\" type=\"member\"/></container></deleted>"
                + "</manifest>"),
                write("containerMapper.xml", "<maps>"
                + "<map><sourceContainer name=\"S.LOAD\"/><targetContainers><targetContainer name=\"T1.LOAD\"/>"
                + "<targetContainer name=\"T2.LOAD\"/></targetContainers></map>"
                + "<map><sourceContainer name=\"S.PARM\"/><targetContainers><targetContainer name=\"T1.PARM\"/>"
                + "</targetContainers></map></maps>"));
        // Per target, T1.LOAD had M1 created and M2 updated, T2.LOAD had M1 updated, and for
        // deletion D2 in T1.LOAD and all of T2.LOAD were missing.
        delta = RollbackManifest.from(write("deltaDeployed.xml", "<manifest type=\"MANIFEST_REPORT\">"
                + "<created><container name=\"T1.LOAD\" type=\"PDS\"><resource name=\"M1\" type=\"member\" missing=\"true\"/></container>"
                + "<container name=\"T1.PARM\" type=\"sequential\" missing=\"true\"/></created>"
                + "<updated><container name=\"T1.LOAD\" type=\"PDS\"><resource name=\"M2\" type=\"member\"/></container>"
                + "<container name=\"T2.LOAD\" type=\"PDS\"><resource name=\"M1\" type=\"member\"/></container></updated>"
                + "<deleted><container name=\"T1.LOAD\" type=\"PDS\"><resource name=\"D1\" type=\"member\"/>"
                + "<resource name=\"D2\" type=\"member\" missing=\"true\"/></container>"
                + "<container name=\"T2.LOAD\" type=\"PDS\" missing=\"true\"><resource name=\"D1\" type=\"member\"/></container>"
                + "</deleted></manifest>"));
    }

    private String write(String name, String text) throws Exception {
        String path = new File(dir, name).getPath();
        FileHelper.writeStringToFile(text, path);
        return path;
    }

    private String text(FilterInputs filters) {
        ArtifactInfo artifactInfo = ArtifactInfo.generate(filters, manifest, delta);
        // The reported count must equal the number of rendered lines, which is 0 for empty text.
        assertEquals(artifactInfo.getText().isEmpty() ? 0 : artifactInfo.getText().split("\n").length, artifactInfo.getCount());
        return artifactInfo.getText();
    }

    private String text(LoopType loopType, String template) {
        return text(new FilterInputs(loopType, template));
    }

    @Test
    void eachLoopTypeRendersItsItemsOncePerTarget() throws Exception {
        assertEquals("S.LOAD T1.LOAD LOAD\nS.LOAD T2.LOAD LOAD", text(LoopType.PDS, "${sourceDataset} ${dataset} ${deployType}"));
        assertEquals("S.PARM T1.PARM PARM", text(LoopType.Sequential, "${sourceDataset} ${dataset} ${deployType}"));
        // Targets form the outer loop. M2's own deployType CICS overrides the container's LOAD,
        // and M2 has no owner property, so ${owner} stays in its lines.
        assertEquals("T1.LOAD(M1) member LOAD a\nT1.LOAD(M2) member CICS ${owner}\nT2.LOAD(M1) member LOAD a\nT2.LOAD(M2) member CICS ${owner}",
                text(LoopType.Member, "${dataset}(${member}) ${type} ${deployType} ${owner}"));
        assertEquals("bin SH", text(LoopType.Directory, "${directory} ${deployType}"));
        assertEquals("bin/a.sh file SH", text(LoopType.File, "${directory}/${file} ${type} ${deployType}"));
        // D2 was missing from T1.LOAD and all of T2.LOAD was missing: only D1 in T1.LOAD was deleted.
        assertEquals("T1.LOAD(D1)", text(LoopType.DeletedMemberExcludingMissingMembers, "${dataset}(${member})"));
        // A version that is not deployed has no targets: the dataset property stays unresolved.
        PackageManifest server = PackageManifest.from(new File(dir, "manifest.xml").getPath());
        assertEquals("S.PARM ${dataset}", ArtifactInfo.generate(new FilterInputs(LoopType.Sequential, "${sourceDataset} ${dataset}"), server).getText());
    }

    @Test
    void everyFilterMustPass() {
        FilterInputs filters = new FilterInputs(LoopType.Member, "${dataset}(${member})");
        filters.setTargetDataset("T2.LOAD");
        // Filters combine: the T2.LOAD target keeps two members, adding CICS keeps M2, and adding
        // resource M1 then leaves nothing.
        assertEquals("T2.LOAD(M1)\nT2.LOAD(M2)", text(filters));
        filters.setDeployType("CICS");
        assertEquals("T2.LOAD(M2)", text(filters));
        filters.setResource("M1");
        assertEquals("", text(filters));

        filters = new FilterInputs(LoopType.File, "${file}");
        filters.setSourceContainer("bin");
        // The source container filter matches the directory bin; the data set S.LOAD has no files,
        // so the File loop yields nothing.
        assertEquals("a.sh", text(filters));
        filters.setSourceContainer("S.LOAD");
        assertEquals("", text(filters));

        filters = new FilterInputs(LoopType.Member, "${dataset}(${member})");
        filters.setCustomProperties(Collections.singletonMap("owner", "a"));
        // Only M1 carries owner=a, so it renders once per target, and a value with no match gives
        // empty text.
        assertEquals("T1.LOAD(M1)\nT2.LOAD(M1)", text(filters));
        filters.setCustomProperties(Collections.singletonMap("owner", "b"));
        assertEquals("", text(filters));
        // Item names win over custom properties of the same name.
        filters.setCustomProperties(Collections.singletonMap("member", "no"));
        assertEquals("", text(filters));
    }

    @Test
    void deploymentActionFilterReadsTheRollbackManifest() {
        FilterInputs filters = new FilterInputs(LoopType.Member, "${dataset}(${member})");
        filters.setDeploymentAction(DeploymentAction.CREATED);
        // The action is read per target: M1 was created in T1.LOAD but updated in T2.LOAD, so
        // CREATED gives one line and UPDATED gives two.
        assertEquals("T1.LOAD(M1)", text(filters));
        filters.setDeploymentAction(DeploymentAction.UPDATED);
        assertEquals("T1.LOAD(M2)\nT2.LOAD(M1)", text(filters));

        filters = new FilterInputs(LoopType.Sequential, "${dataset}");
        filters.setDeploymentAction(DeploymentAction.CREATED);
        // T1.PARM appears only under created, so UPDATED finds no sequential data set.
        assertEquals("T1.PARM", text(filters));
        filters.setDeploymentAction(DeploymentAction.UPDATED);
        assertEquals("", text(filters));
    }

    @Test
    void unresolvedPropertiesAreNamed() {
        // $x, {y} and a lone $ are not placeholders, so this call does not throw.
        ArtifactInfo.checkForUnresolvedProperty("A.B(M1) $x {y} $");
        IllegalArgumentException unresolved = assertThrows(IllegalArgumentException.class,
                () -> ArtifactInfo.checkForUnresolvedProperty("${x} ok ${y} ${x}"));
        // A repeated placeholder is named once, in order of first appearance.
        assertTrue(unresolved.getMessage().startsWith("Unresolved properties ${x}, ${y} in"), unresolved.getMessage());
    }

    @Test
    void customPropertiesAreNameValueLines() {
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("owner", "a");
        expected.put("url", "x=y");
        // Names and values are trimmed, blank lines including a bare \r are skipped, and a line
        // splits at its first equals sign, keeping x=y whole; a line without one, or with an empty
        // name, is rejected.
        assertEquals(expected, CustomPropertiesParser.parseIntoMap(" owner = a \n\r\n url=x=y\n"));
        assertTrue(CustomPropertiesParser.parseIntoMap("").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> CustomPropertiesParser.parseIntoMap("owner"));
        assertThrows(IllegalArgumentException.class, () -> CustomPropertiesParser.parseIntoMap("=a"));
    }
}
