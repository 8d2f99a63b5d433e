/*
 * Each call writes the REXX source as records of a freshly named temporary data set and starts the
 * gateway program from ispfGatewayBinPath. It sends one EX command on standard input and reads the
 * merged output until the program ends. The exit code is checked only after the output has been
 * printed, and the temporary data set is removed in every case.
 */
package com.ibm.torrotix.zos.rexx;

import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecord;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecordsWriter;
import com.ibm.torrotix.zos.common.util.Console;
import com.ibm.torrotix.zos.dataset.util.DatasetHelper;
import com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs a REXX program as a TSO command through the ISPF gateway (ISPZINT): the program is copied
 * into a temporary data set under the prefix, which is deleted again afterwards.
 */
public class RexxExecutor {

    private static final String ISPF_GATEWAY = "ISPZINT";

    /**
     * High-level qualifiers under which TempDsnNameHelper names the temporary data set.
     */
    private final String tempDsnPrefix;
    private final String ispfGatewayBinPath;

    public RexxExecutor(String tempDsnPrefix, String ispfGatewayBinPath) {
        this.tempDsnPrefix = tempDsnPrefix;
        this.ispfGatewayBinPath = ispfGatewayBinPath;
    }

    /**
     * Runs EX 'rexx data set' 'arguments' and prints the gateway's output; throws a RuntimeException
     * holding the output when the gateway ends with a non-zero exit code.
     */
    public void execute(String rexxFile, String arguments) throws Exception {
        String rexxDsn = TempDsnNameHelper.getActionDsnName(tempDsnPrefix);
        try {
            List<DatasetRecord> rexxLines = new ArrayList<>();
            // Read in the platform default charset, and each line becomes one record lambda.
            for (String line : Files.readAllLines(Paths.get(rexxFile), Charset.defaultCharset())) {
                rexxLines.add(() -> line);
            }
            DatasetRecordsWriter.write(rexxLines, rexxDsn);

            // TSO takes a quote inside a quoted string doubled.
            String tsoCommand = "EX '" + rexxDsn + "' '" + arguments.replace("'", "''") + "'";
            Process gateway = new ProcessBuilder(ispfGatewayBinPath + File.separator + ISPF_GATEWAY)
                    .redirectErrorStream(true).start();
            // Closing the stream after the command signals end of input, so the gateway receives
            // exactly one command.
            try (OutputStream input = gateway.getOutputStream()) {
                input.write((tsoCommand + "\n").getBytes(Charset.defaultCharset()));
            }
            String output;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(gateway.getInputStream(),
                    Charset.defaultCharset()))) {
                // Reading to the end before waitFor keeps the gateway from stalling on a full
                // output pipe.
                output = reader.lines().collect(Collectors.joining("\n"));
            }
            int exitCode = gateway.waitFor();
            Console.printProcessOutput(output);
            if (exitCode != 0) {
                throw new RuntimeException("ISPF gateway ended with exit code " + exitCode + ":\n" + output);
            }
        } finally {
            // Runs even when writing or the gateway fails, and deleteDataset skips a data set that
            // was never created.
            DatasetHelper.deleteDataset(rexxDsn);
        }
    }
}
