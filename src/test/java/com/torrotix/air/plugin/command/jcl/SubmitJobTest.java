/*
 * Runs SubmitJob against a JmonServer on a free local port and waits for a two-step job that ends
 * with return code 0004. Because maxRC is 4, execute still returns 0. ddList keeps only SYSPRINT
 * and JESYSMSG in the printed job output, so JESMSGLG and JESJCL must be absent. System.out is
 * captured because the job output is printed there.
 */
package com.torrotix.air.plugin.command.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.jmon.JmonServer;

/**
 * The test fails after 30 seconds if waiting for the job never ends.
 */
@Timeout(30)
class SubmitJobTest {

    @Test
    void runsTwoStepJobWithinMaxRcAndPrintsOnlyListedDds() throws Exception {
        // Port 0 lets the server choose a free port, read back by getPort, and try-with-resources
        // closes it.
        try (JmonServer jmon = new JmonServer(0, "0112", "deployer", "secret")) {
            Properties in = new Properties();
            in.setProperty("hostname", "localhost");
            in.setProperty("port", String.valueOf(jmon.getPort()));
            in.setProperty("userid", "deployer");
            in.setProperty("password", "secret");
            in.setProperty("waitForJob", "true");
            in.setProperty("maxRC", "4");
            // The list mixes case and spaces, yet jesysmsg still matches JESYSMSG.
            in.setProperty("ddList", "SYSPRINT, jesysmsg");
            in.setProperty("logLevels", "com.torrotix.air.plugin.command.jcl.common.jes.JMConnection=WARN");
            in.setProperty("jcl", "//TWOSTEP JOB\n//STEP1 EXEC PGM=A\n//STEP2 EXEC PGM=B\n//* RC=4\n"
                    + "//SYSPRINT DD SYSOUT=*\nPRINTED\n");
            Properties out = new Properties();
            PrintStream original = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            int rc;
            try {
                rc = new SubmitJob(in, out).execute();
            } finally {
                System.setOut(original);
            }
            String log = printed.toString();
            // The return code is 0 even though the job ended with 0004, because 4 does not exceed
            // maxRC.
            assertEquals(0, rc, log);
            assertEquals("JOB00001", out.getProperty("jobId"));
            assertEquals("0004", out.getProperty("returnCode"));
            // The step line comes from the job's messages, and PRINTED comes from the SYSPRINT
            // output.
            assertTrue(log.contains("STEP2 - STEP WAS EXECUTED - COND CODE 0004") && log.contains("\nPRINTED\n"), log);
            assertFalse(log.contains("DD=JESMSGLG") || log.contains("DD=JESJCL"), log);
        }
    }
}
