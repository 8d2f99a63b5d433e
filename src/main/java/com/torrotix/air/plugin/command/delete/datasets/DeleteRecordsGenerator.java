/*
 * Builds delete records from two text inputs, a data sets field and an optional members field.
 * When members are given, each member becomes a member record against the whole data sets field
 * taken as one PDS name. Otherwise each line of the data sets field becomes a member record when
 * it has the DSN(MEMBER) form, or a whole data set record.
 */
package com.torrotix.air.plugin.command.delete.datasets;

import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecord;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecordBuilder;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecordBuilder.Action;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecordBuilder.DsnType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the validated inputs into the delete action records the DeleteDataset REXX reads.
 */
final class DeleteRecordsGenerator {

    /**
     * The whole trimmed line must match: for A.B(C) group 1 is A.B and group 2 is C, while A.B(C)
     * X does not end in a parenthesis and becomes a plain data set name.
     */
    private static final Pattern DSN_WITH_MEMBER = Pattern.compile("(.+)\\((.+)\\)");

    private DeleteRecordsGenerator() {
        // Nothing to do
    }

    /**
     * One record per data set line, DSN(MEMBER) line, and member of the members list (names
     * separated by line breaks, commas or blanks; the list then names members of the one PDS given).
     */
    public static List<DatasetRecord> generate(DeleteDatasetInputs inputs) {
        List<DatasetRecord> records = new ArrayList<>();
        if (!inputs.getMembers().isEmpty()) {
            // Splits on runs of whitespace or commas, so "M1, M2" and a line break then M3 yield
            // M1, M2 and M3.
            for (String member : inputs.getMembers().split("[\\s,]+")) {
                records.add(memberRecord(inputs.getDatasets(), member));
            }
            return records;
        }
        // \R matches any line break, including a carriage return and line feed pair; blank lines
        // are skipped below.
        for (String line : inputs.getDatasets().split("\\R")) {
            String dataset = line.trim();
            Matcher withMember = DSN_WITH_MEMBER.matcher(dataset);
            if (withMember.matches()) {
                records.add(memberRecord(withMember.group(1), withMember.group(2)));
            } else if (!dataset.isEmpty()) {
                records.add(new DatasetRecordBuilder().dsnType(DsnType.DATASET).action(Action.DELETE)
                        .targetDsn(dataset).build());
            }
        }
        return records;
    }

    private static DatasetRecord memberRecord(String pds, String member) {
        return new DatasetRecordBuilder().dsnType(DsnType.MEMBER).action(Action.DELETE)
                .targetDsn(pds).member(member).build();
    }
}
