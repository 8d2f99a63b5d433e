/*
 * Checks the record-length limit of DatasetRecordsWriter against real data sets, which the finally
 * block deletes even when an assertion fails.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.torrotix.zos.dataset.util.DatasetHelper;
import com.ibm.torrotix.zos.dataset.util.DatasetLreclException;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class DatasetRecordsWriterTest {

    private static DatasetRecord record(int length) {
        // Builds a record of exactly that many zeros; for example, length 3 gives 000.
        return () -> String.format("%0" + length + "d", 0);
    }

    @Test
    void recordLongerThanTheRecordLengthFails() throws Exception {
        try {
            // A 144-character record is written without error, which pins the limit at 144 so that
            // one more character must fail.
            DatasetRecordsWriter.write(Collections.singletonList(record(144)), "TESTW.FULL");
            DatasetLreclException e = assertThrows(DatasetLreclException.class,
                    () -> DatasetRecordsWriter.write(Collections.singletonList(record(145)), "TESTW.LONG"));
            assertEquals("Action record exceeds record length 144", e.getMessage());
        } finally {
            DatasetHelper.deleteDataset("TESTW.FULL");
            DatasetHelper.deleteDataset("TESTW.LONG");
        }
    }
}
