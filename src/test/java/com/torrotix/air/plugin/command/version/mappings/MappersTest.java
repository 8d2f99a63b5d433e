/*
 * Checks how DatasetMapper and HfsMapper parse mapping text with one source,target pair per line.
 * It covers which sources go into the regex map and which into the literal map, how the targets of
 * one source merge, and which lines end in InvalidMappingException.
 */
package com.torrotix.air.plugin.command.version.mappings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class MappersTest {

    @Test
    void datasetMappingSplitsLiteralAndWildcardSourcesAndMergesTargets() {
        // The input has a blank line, spaces around the fields and a repeated A.*,X.LOAD, so the
        // two-item list asserted below shows trimming, skipping, in-order merging and dropped
        // duplicates.
        DatasetMapper mapper = DatasetMapper.from("A.*,X.LOAD\n\n A.*, Y.LOAD \nA.B,Z.B\nA%.C,W.C\nA.*,X.LOAD");
        assertEquals(Arrays.asList("X.LOAD", "Y.LOAD"), new ArrayList<>(mapper.getSrcTargetMapWithRegEx().get("A\\..*")));
        assertTrue(mapper.getSrcTargetMapWithRegEx().containsKey("A.\\.C"));
        assertEquals(Arrays.asList("Z.B"), new ArrayList<>(mapper.getSrcTargetMapWithoutRegEx().get("A.B")));
        // A.* becomes A\\..*, which is a literal dot followed by anything, so A.LOAD matches and
        // AXLOAD does not.
        assertTrue("A.LOAD".matches(MappingHelper.convertWildcardsToRegularExp("A.*")));
        assertTrue(!"AXLOAD".matches(MappingHelper.convertWildcardsToRegularExp("A.*")));
    }

    @Test
    void datasetMappingRejectsBadLines() {
        assertThrows(InvalidMappingException.class, () -> DatasetMapper.from("A.B,"));
        assertThrows(InvalidMappingException.class, () -> DatasetMapper.from("A.B,X,Y"));
        assertThrows(InvalidMappingException.class, () -> DatasetMapper.from(" ,X"));
    }

    @Test
    void hfsMappingPrefixesSlashesAndRejectsDuplicates() {
        HfsMapper mapper = HfsMapper.from("bin,/u/app/bin\n/lib*,u/app/lib");
        assertEquals("/u/app/bin", mapper.getSrcTargetMapWithoutRegEx().get("/bin"));
        assertEquals("/u/app/lib", mapper.getSrcTargetMapWithRegEx().get("/lib.*"));
        // bin and /bin clash because bin is given its leading slash first.
        InvalidMappingException duplicate = assertThrows(InvalidMappingException.class,
                () -> HfsMapper.from("bin,/a\n/bin,/b"));
        assertEquals("Found more than one mapping for 'bin' container in HFS mappings", duplicate.getMessage());
        assertThrows(InvalidMappingException.class, () -> HfsMapper.from("a*,/x\n/a*,/y"));
        assertThrows(InvalidMappingException.class, () -> HfsMapper.from("bin"));
    }
}
