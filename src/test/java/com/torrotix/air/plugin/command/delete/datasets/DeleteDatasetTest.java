/*
 * Tests DeleteDataset end to end against the ISPF gateway in stubs/bin, then the rules of
 * DeleteDatasetInputs and the records of DeleteRecordsGenerator. inputs builds the four properties
 * these classes read. getValidatedInputs either returns validated inputs or throws, and generate
 * turns them into DatasetRecord lines of the form TYPE;DELETE;;dataset;member. The end-to-end test
 * captures System.out to see the TSO command and the records. It then checks that the directory
 * named by DATASET_CATALOG holds nothing left under the prefix.
 */
package com.torrotix.air.plugin.command.delete.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DeleteDatasetTest {

    /**
     * The path is resolved against the working directory when the class loads, so the tests must
     * run from the folder that holds stubs/bin.
     */
    private static final String GATEWAY = new File("stubs/bin").getAbsolutePath();

    /**
     * Values are passed as given, blanks included, because the validation treats a blank value as
     * missing.
     */
    private static Properties inputs(String datasets, String members, String prefix, String gateway) {
        Properties properties = new Properties();
        properties.setProperty("datasetName", datasets);
        properties.setProperty("membersList", members);
        properties.setProperty("tempDsnPrefix", prefix);
        properties.setProperty("ispfGatewayPath", gateway);
        return properties;
    }

    @Test
    void deletesThroughTheGatewayAndRemovesTheActionDataset() {
        // System.out is restored in finally, so a throwing execute cannot leave later tests
        // printing into the buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        int rc;
        try {
            // One sequential dataset and one PDS member in parentheses, with an empty members list
            // and an empty output Properties.
            rc = new DeleteDataset(inputs("TEST.SEQ1\nTEST.PDS(MEM1)", "", "JOBT", GATEWAY), new Properties()).execute();
        } finally {
            System.setOut(console);
        }
        String text = output.toString();
        // The captured output is the failure message, so a failed assertion shows the whole run.
        assertEquals(0, rc, text);
        // The action dataset name starts with the prefix, JOBT.ACTION.
        assertTrue(text.contains("TSO command: EX 'JOBT.ACTION."), text);
        assertTrue(text.contains("DATASET;DELETE;;TEST.SEQ1;\n") && text.contains("MEMBER;DELETE;;TEST.PDS;MEM1\n"), text);
        // No catalog entry starting with JOBT. may remain, so the action dataset must have been
        // removed. list returns null when the directory is absent, and that passes too.
        String[] left = new File(System.getenv("DATASET_CATALOG")).list((dir, name) -> name.startsWith("JOBT."));
        assertTrue(left == null || left.length == 0, Arrays.toString(left));
    }

    /**
     * Joins the simple class name and the message, so one string pins both the exception type and
     * its wording.
     */
    private static String error(String datasets, String members, String prefix, String gateway) {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> DeleteDatasetInputs.getValidatedInputs(inputs(datasets, members, prefix, gateway)));
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * Where one input breaks several rules, the message shows which rule is checked first:
     * A.GDG(-1) with M* reports the GDG rule before the member wildcard, and A.* with M* reports
     * the member wildcard before the dataset wildcard.
     */
    @Test
    void inputsRulesInTheirOrder() {
        assertEquals("MissingInputException: Datasets cannot be empty.", error("  ", "M", "P", GATEWAY));
        assertEquals("InvalidInputException: GDG dataset with relative generation number is not supported.",
                error("A.GDG(-1)", "M*", "P", GATEWAY));
        assertEquals("InvalidInputException: Wildcards (*) or (%) are not allowed in the member names to be deleted.",
                error("A.*", "M*", "P", GATEWAY));
        assertEquals("InvalidInputException: Wildcards (*) or (%) are not allowed in the datasets to be deleted.",
                error("A.B%", "", "P", GATEWAY));
        // A members list requires exactly one dataset line, and two are given.
        assertEquals("InvalidInputException: Datasets must contain only one PDS for deleting members specified in members list.",
                error("A.B\nC.D", "M", "P", GATEWAY));
        // A member in parentheses cannot be combined with a members list.
        assertEquals("InvalidInputException: Datasets contain member along with member list.",
                error("A.B(M)", "N", "P", GATEWAY));
        assertEquals("MissingInputException: ISPF Gateway Path cannot be empty.", error("A.B", "", "P", " "));
        // A 27-character prefix with four qualifiers is rejected, while three eight-character
        // qualifiers (26 characters) pass. The passing case also mixes a member line with a plain
        // dataset when no members list is given.
        assertTrue(error("A.B", "", "P2345678.P2345678.P234567.Q", GATEWAY).startsWith("InvalidInputException"));
        DeleteDatasetInputs.getValidatedInputs(inputs("A.B\nC.D(M)", "", "P2345678.P2345678.P2345678", GATEWAY));
        // A blank prefix is not an error, because getDsnPrefix returns a non-empty value.
        assertTrue(!DeleteDatasetInputs.getValidatedInputs(inputs("A.B", "", " ", GATEWAY)).getDsnPrefix().isEmpty());
    }

    /**
     * Validates with prefix P, generates the records and keeps only their text for comparison.
     */
    private static List<String> records(String datasets, String members) {
        return DeleteRecordsGenerator.generate(DeleteDatasetInputs.getValidatedInputs(inputs(datasets, members, "P", GATEWAY)))
                .stream().map(DatasetRecord::getRecord).collect(Collectors.toList());
    }

    @Test
    void oneRecordPerDatasetLineMemberLineAndListedMember() {
        // Lines are trimmed and blank lines skipped. A plain name gives a DATASET record, and
        // name(member) gives a MEMBER record with the dataset and member in separate fields.
        assertEquals(Arrays.asList("DATASET;DELETE;;A.SEQ;", "MEMBER;DELETE;;B.PDS;MEM", "DATASET;DELETE;;C.SEQ;"),
                records("A.SEQ\n B.PDS(MEM) \n\nC.SEQ", ""));
        // The members list splits on commas and newlines and trims spaces. Each member gives a
        // MEMBER record against the single dataset.
        assertEquals(Arrays.asList("MEMBER;DELETE;;D.PDS;M1", "MEMBER;DELETE;;D.PDS;M2", "MEMBER;DELETE;;D.PDS;M3"),
                records("D.PDS", "M1, M2\nM3"));
    }
}
