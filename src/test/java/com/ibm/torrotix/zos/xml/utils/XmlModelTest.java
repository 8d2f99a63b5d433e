/*
 * Round-trips the XML models through files: a DeltaManifest written by DeltaDeployedXml is read
 * back by RollbackManifest, mapper XML from ContainerMapperMvsXml and ContainerMapperHfsXml is
 * read by ContainerMap, and a hand-written package manifest and mapper are read by
 * PackageManifest. Each test writes its XML into the temporary folder through write and then
 * parses that path, so writer and reader meet only through the file. The package manifest test
 * also shows that sort reorders the resources inside Container objects fetched before the call.
 */
package com.ibm.torrotix.zos.xml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.xml.utils.common.ContainerType;
import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.ContainerMap;
import com.ibm.torrotix.zos.xml.utils.deploy.OrderBy;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.deploy.Resource;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackResource;
import com.torrotix.air.plugin.command.version.deployment.DeltaDeployedXml;
import com.torrotix.air.plugin.command.version.mappings.ContainerMapperHfsXml;
import com.torrotix.air.plugin.command.version.mappings.ContainerMapperMvsXml;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlModelTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and write puts every file there.
     */
    @TempDir
    File dir;

    /**
     * Returns the full path of the written file because every from(...) reader takes a path, not
     * XML text.
     */
    private String write(String name, String text) throws Exception {
        String path = new File(dir, name).getPath();
        FileHelper.writeStringToFile(text, path);
        return path;
    }

    @Test
    void rollbackManifestReadsWhatDeltaDeployedXmlWrites() throws Exception {
        // The delta holds three cases: a created directory and its file, both marked missing; an
        // updated PDS whose first member alone has a deploy type; and a deleted sequential
        // container with no resources.
        DeltaManifest delta = new DeltaManifest();
        RollbackContainer created = new RollbackContainer("bin", ContainerType.DIRECTORY);
        created.setMissing();
        created.setDeployType("SCRIPT");
        RollbackResource newFile = new RollbackResource("a.sh", "file");
        newFile.setMissing();
        created.addResources(Collections.singletonList(newFile));
        delta.addCreatedContainer(created);
        RollbackContainer updated = new RollbackContainer("APP.LOAD", ContainerType.PDS);
        RollbackResource member = new RollbackResource("PGM1", "member");
        member.setDeployType("LOAD");
        updated.addResources(Arrays.asList(member, new RollbackResource("PGM2", "member")));
        delta.addUpdatedContainer(updated);
        delta.addDeletedContainer(new RollbackContainer("APP.SEQ", ContainerType.SEQUENTIAL));

        // Every assertion below checks a value that survived serializing to deltaDeployed.xml and
        // parsing it back.
        RollbackManifest read = RollbackManifest.from(write("deltaDeployed.xml", DeltaDeployedXml.from(delta)));

        RollbackContainer readCreated = read.getCreatedContainers().get(0);
        assertEquals(1, read.getCreatedContainers().size());
        assertEquals("bin", readCreated.getName());
        assertEquals(ContainerType.DIRECTORY, readCreated.getType());
        assertTrue(readCreated.isMissing());
        assertEquals("SCRIPT", readCreated.getDeployType());
        assertTrue(readCreated.getResources().get(0).isMissing());
        RollbackContainer readUpdated = read.getUpdatedContainers().get(0);
        // Only the created container had setMissing called, so an updated container reads back as
        // not missing.
        assertFalse(readUpdated.isMissing());
        assertEquals(Arrays.asList("PGM1", "PGM2"),
                readUpdated.getResources().stream().map(RollbackResource::getName).collect(Collectors.toList()));
        assertEquals("LOAD", readUpdated.getResources().get(0).getDeployType());
        // PGM2 never received a deploy type, so it reads back as null rather than inheriting LOAD
        // from PGM1.
        assertNull(readUpdated.getResources().get(1).getDeployType());
        assertEquals(ContainerType.SEQUENTIAL, read.getDeletedContainers().get(0).getType());
        // A container added without resources reads back with an empty list, not null.
        assertTrue(read.getDeletedContainers().get(0).getResources().isEmpty());
    }

    @Test
    void containerMapReadsBothMapperFiles() throws Exception {
        // Linked collections keep insertion order, so the targets come back as T1.LOAD then
        // T2.LOAD.
        Map<String, Set<String>> mvs = new LinkedHashMap<>();
        mvs.put("SRC.LOAD", new LinkedHashSet<>(Arrays.asList("T1.LOAD", "T2.LOAD")));
        mvs.put("SRC.COBOL", new LinkedHashSet<>());
        ContainerMap mvsMap = ContainerMap.from(write("containerMapper.xml", ContainerMapperMvsXml.from(mvs)));
        assertEquals(Arrays.asList("T1.LOAD", "T2.LOAD"), mvsMap.getTargets("SRC.LOAD"));
        // A source mapped to an empty set and a source never mapped (OTHER) both give an empty
        // list.
        assertTrue(mvsMap.getTargets("SRC.COBOL").isEmpty());
        assertTrue(mvsMap.getTargets("OTHER").isEmpty());

        // The HFS mapper maps each source to exactly one target, and getTargets returns it as a
        // one-element list.
        Map<String, String> hfs = new LinkedHashMap<>();
        hfs.put("/bin", "/u/app/bin");
        hfs.put("/lib", "/u/app/lib");
        ContainerMap hfsMap = ContainerMap.from(write("containerMapperHFS.xml", ContainerMapperHfsXml.from(hfs)));
        assertEquals(Collections.singletonList("/u/app/lib"), hfsMap.getTargets("/lib"));
    }

    @Test
    void packageManifestSplitsDeletedContainersSortsAndTakesTargets() throws Exception {
        // B.LOAD lists M2 before M1, and C.SEQ follows the deleted block, so the split must rely
        // on nesting rather than position.
        String manifest = write("packageManifest_deploy.xml", "<?xml version=\"1.0\"?>\n"
                + "<manifest version=\"7\" hfsLayout=\"old\">\n"
                + " <container name=\"B.LOAD\" type=\"PDS\" deployType=\"LOAD\">\n"
                + "  <resource name=\"M2\" type=\"member\"/>\n"
                + "  <resource name=\"M1\" type=\"member\" deployType=\"CICS\">\n"
                + "   <property name=\"lastModifiedTimestamp\" value=\"1700000000000\"/>\n"
                + "   <property name=\"owner\" value=\"team\"/>\n"
                + "  </resource>\n"
                + " </container>\n"
                + " <container name=\"bin\" type=\"directory\"><resource name=\"a.sh\" type=\"file\"/></container>\n"
                + " <deleted>\n"
                + "  <container name=\"A.COBOL\" type=\"PDS\"><resource name=\"OLD\" type=\"member\"/></container>\n"
                + " </deleted>\n"
                + " <container name=\"C.SEQ\" type=\"sequential\"/>\n"
                + "</manifest>\n");
        // Only B.LOAD is mapped, so bin has no targets.
        String mapper = write("containerMapper.xml", "<maps><map type=\"PDS\"><sourceContainer name=\"B.LOAD\"/>"
                + "<targetContainers><targetContainer name=\"T.LOAD\"/></targetContainers></map></maps>");

        PackageManifest packageManifest = PackageManifest.from(manifest, mapper);
        assertEquals("7", packageManifest.getVersion());
        assertTrue(packageManifest.isOldHfsLayout());
        // Containers nested in deleted go to getDeletedContainers, and the others keep document
        // order in getAddedContainers, C.SEQ included.
        assertEquals(Arrays.asList("B.LOAD", "bin", "C.SEQ"), names(packageManifest.getAddedContainers()));
        assertEquals(Collections.singletonList("A.COBOL"), names(packageManifest.getDeletedContainers()));
        // Before sorting, getContainers starts with B.LOAD and then bin.
        Container load = packageManifest.getContainers().get(0);
        assertEquals(Collections.singletonList("T.LOAD"), load.getTargetContainers());
        assertTrue(packageManifest.getContainers().get(1).getTargetContainers().isEmpty());
        // Index 1 is M1 because resources still keep document order here.
        Resource m1 = load.getResources().get(1);
        assertEquals("CICS", m1.getResourceDeployType());
        // The lastModifiedTimestamp property gets its own getter, while other properties such as
        // owner land in getCustomerProperties.
        assertEquals("1700000000000", m1.getLastModifiedTimestamp());
        assertEquals("team", m1.getCustomerProperties().getProperty("owner"));

        // The ascending order shows a case-sensitive compare: upper-case names come before bin. It
        // also shows the deleted A.COBOL joins getContainers.
        assertEquals(Arrays.asList("A.COBOL", "B.LOAD", "C.SEQ", "bin"), names(packageManifest.sort(OrderBy.Ascending).getContainers()));
        // load was fetched before sort, yet it now starts with M1, so sort also orders each
        // container's resources.
        assertEquals("M1", load.getResources().get(0).getName());
        // Descending is the exact reverse, and it moves M2 back to the front of the same load
        // object.
        assertEquals(Arrays.asList("bin", "C.SEQ", "B.LOAD", "A.COBOL"), names(packageManifest.sort(OrderBy.Descending).getContainers()));
        assertEquals("M2", load.getResources().get(0).getName());
        // With no hfsLayout attribute, isOldHfsLayout is false, and the one-argument from reads a
        // manifest without a mapper.
        assertFalse(PackageManifest.from(write("plain.xml", "<manifest/>")).isOldHfsLayout());
    }

    private static List<String> names(List<Container> containers) {
        return containers.stream().map(Container::getSourceName).collect(Collectors.toList());
    }
}
