/*
 * Exercises the JMON client against two local JmonServer instances, one at level 0112 and one at
 * 0110. Both are started once for the class and closed after all tests. connect builds JmonInputs
 * with default credentials and maxRC 4, applies any overrides and opens a JMConnection. The tests
 * then submit JOB, wait for it, read the JESJob status and datasets, and fetch output lines. Each
 * connection is disconnected by the test that opened it.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.jmon.JmonServer;

@Timeout(30)
class JesTest {

    /**
     * Two steps, a return-code comment and an OUT DD with three lines, so both line counts and the
     * cutoff can be checked.
     */
    private static final String JOB = "//TWOSTEP JOB\n//STEP1 EXEC PGM=A\n//STEP2 EXEC PGM=B\n//* RC=4\n"
            + "//OUT DD SYSOUT=*\nL1\nL2\nL3\n";

    private static JmonServer server;

    private static JmonServer oldServer;

    @BeforeAll
    static void start() throws IOException {
        server = new JmonServer(0, "0112", "deployer", "secret");
        oldServer = new JmonServer(0, "0110", "deployer", "secret");
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
        oldServer.close();
    }

    /**
     * settings must come in key/value pairs, and each pair overrides the default set above.
     */
    private static JMConnection connect(JmonServer jmon, String... settings) throws IOException {
        Properties in = new Properties();
        in.setProperty("hostname", "localhost");
        in.setProperty("port", String.valueOf(jmon.getPort()));
        in.setProperty("userid", "deployer");
        in.setProperty("password", "secret");
        in.setProperty("maxRC", "4");
        for (int i = 0; i < settings.length; i += 2) {
            in.setProperty(settings[i], settings[i + 1]);
        }
        return JMConnection.getInstance(JmonInputs.getValidatedInputs(in));
    }

    @Test
    void negotiatesTheLowerLevelAndRefusesOthers() throws IOException {
        // The client offers 01v12, and a reply of ACKNOWLEDGE01v10 gives level 0110 with any
        // trailing text ignored. A higher level, a different keyword or a blank reply is refused.
        assertEquals("CONNECT01v12", JmonProtocol.getConnectCommand());
        assertEquals("0110", JmonProtocol.from("ACKNOWLEDGE01v10 more").getLevel());
        assertThrows(JmonException.class, () -> JmonProtocol.from("ACKNOWLEDGE01v13"));
        assertThrows(JmonException.class, () -> JmonProtocol.from("ACK01v12"));
        assertThrows(JmonException.class, () -> JmonProtocol.from(" "));
        JMConnection old = connect(oldServer);
        assertEquals("0110", old.getProtocolLevel().getLevel());
        old.disconnect();
        // useRunId needs the higher level, so on the 0110 server connecting fails with a message
        // naming level 01.10.
        JmonException runIdOnOldLevel = assertThrows(JmonException.class, () -> connect(oldServer, "useRunId", "true"));
        assertTrue(runIdOnOldLevel.getMessage().endsWith("Current JMON level is 01.10"));
    }

    @Test
    void helloTakesPasswordPassTicketOrRunIdAndReportsRefusals() throws IOException {
        // An empty password is accepted with usePassTicket, and an empty userid and password with
        // useRunId.
        connect(server, "password", "", "usePassTicket", "true").disconnect();
        connect(server, "userid", "", "password", "", "useRunId", "true").disconnect();
        // A refused HELLO becomes a JmonException whose message starts with the server's reply
        // code: 125 for a wrong password, 137 for an unknown userid.
        assertTrue(assertThrows(JmonException.class, () -> connect(server, "password", "wrong"))
                .getMessage().startsWith("125 "));
        assertTrue(assertThrows(JmonException.class, () -> connect(server, "userid", "nobody"))
                .getMessage().startsWith("137 "));
    }

    @Test
    void jobReadsStatLinesAndSysoutLinesWithEachStepsReturnCode() throws Exception {
        // A JESJob built from a status line alone is not completed while PHASE is EXECUTING.
        JESJob running = new JESJob(null);
        running.setStatus(Arrays.asList("155-JOBID=JOB00009 JOBNAME=LONG PHASE=EXECUTING STATUS=NONE INFO=NONE RC=NONE"));
        assertFalse(running.isCompleted());

        JMConnection connection = connect(server);
        String jobId = connection.submitJob(JOB);
        assertTrue(connection.waitForJob());
        JESJob job = connection.getJob();
        // The return code comes back as the string 0004 and as the int 4, with info CC and status
        // COMPLETION.
        assertEquals(Arrays.asList(jobId, "TWOSTEP", "0004", 4, "CC", "COMPLETION"), Arrays.asList(job.getJobID(),
                job.getJobName(), job.getReturnCode(), job.getIntReturnCode(), job.getReturnInfo(), job.getReturnStatus()));
        JobDataset[] datasets = job.getDatasets();
        // The JES datasets come first in this order, and the job's OUT dataset is last.
        assertEquals("JESMSGLG JESJCL JESYSMSG OUT",
                Arrays.stream(datasets).map(JobDataset::getDDName).collect(Collectors.joining(" ")));
        // OUT belongs to STEP2 with step return code 0004, and its description counts its three
        // lines.
        assertTrue(datasets[3].toString().contains("stepName=STEP2") && datasets[3].toString().contains("stepReturnCode=0004"));
        assertTrue(datasets[3].getDescription().contains("LineCnt=3"));
        connection.disconnect();
    }

    @Test
    void waitForJobHoldsToMaxRcAndTimeoutAndJclErrorsAreFound() throws Exception {
        // A maxRC of 3 is below the job's 4, so waitForJob returns false.
        JMConnection past = connect(server, "maxRC", "3");
        past.submitJob(JOB);
        assertFalse(past.waitForJob());
        past.disconnect();

        // With timeout 1, waitForJob gives up while SLOW is still incomplete, and a timeout is not
        // reported as a JCL error.
        JMConnection slow = connect(server, "timeout", "1");
        slow.submitJob("//SLOW JOB\n//* SECS=30\n//S1 EXEC PGM=A\n");
        assertFalse(slow.waitForJob());
        assertFalse(slow.getJob().isCompleted());
        assertFalse(slow.isJobFailedWithJclError());
        slow.disconnect();

        JMConnection bad = connect(server);
        // BAD's JCL, whose second step is named in lower case, is reported as a JCL error right
        // after submit, and waiting then returns false.
        bad.submitJob("//BAD JOB\n//S1 EXEC PGM=A\n//s2 EXEC PGM=B\n");
        assertTrue(bad.isJobFailedWithJclError());
        assertFalse(bad.waitForJob());
        bad.disconnect();
    }

    @Test
    void getsdscSendsUpToCutoffAndReadsTheTrailerOfEachLevel() throws IOException {
        // Both levels are checked because each level's answer ends differently after the output
        // lines.
        for (JmonServer jmon : new JmonServer[] {server, oldServer}) {
            JMConnection connection = connect(jmon);
            String jobId = connection.submitJob(JOB);
            String dsn = connection.getJob().getDatasets()[3].getDsName();
            // A cutoff of 2 returns the first two of OUT's three lines, and a cutoff of 0 returns
            // nothing.
            assertEquals("L1\nL2", read(connection.getOutputSDS(jobId, dsn, 2)));
            assertEquals("", read(connection.getOutputSDS(jobId, dsn, 0)));
            // the next answer is read whole only when the trailer was read as the level says
            assertEquals(4, connection.getJob().getDatasets().length);
            // An unknown dataset name makes getOutputSDS throw rather than return an empty stream.
            assertThrows(JmonException.class, () -> connection.getOutputSDS(jobId, "NO.SUCH.DSN", 5));
            connection.disconnect();
        }
    }

    @Test
    void ddListMatchesIgnoringCaseAndBlanks() {
        // The listed names are trimmed and compared without regard to case.
        assertTrue(JMConnection.isDDMatched(new String[] {"SYSPRINT", " jesysmsg "}, "JESYSMSG"));
        assertFalse(JMConnection.isDDMatched(new String[] {"SYSPRINT"}, "SYSUT2"));
    }

    /**
     * Lines are joined by a newline with none at the end, so an empty stream reads as an empty
     * string.
     */
    private static String read(InputStream stream) {
        return new BufferedReader(new InputStreamReader(stream)).lines().collect(Collectors.joining("\n"));
    }
}
