/*
 * Runs the submit-JCL step: validates the connection inputs and the JCL text, submits the JCL over
 * a JMConnection, optionally waits for the job, prints its details and spool output, and records
 * the job id and return code in the output properties. Every failure becomes exit code 1 instead
 * of propagating, and the finally block always closes the connection, where a failed disconnect
 * also forces exit code 1.
 */
package com.torrotix.air.plugin.command.jcl;

import com.ibm.torrotix.zos.common.util.LogConfigurator;
import com.torrotix.air.plugin.command.jcl.common.jes.JMConnection;
import com.torrotix.air.plugin.command.jcl.common.jes.JmonInputs;
import com.torrotix.air.plugin.inputs.InputsValidator;

import java.io.IOException;
import java.util.Properties;

public class SubmitJob {

    public static final String JCL = "jcl";
    public static final String WAIT_FOR_JOB = "waitForJob";
    public static final String DD_LIST = "ddList";
    public static final String LOG_LEVELS = "logLevels";
    public static final String JOB_ID = "jobId";
    public static final String RETURN_CODE = "returnCode";

    /**
     * A field rather than a local, so disconnect, which runs after the try, can still turn a
     * success into 1.
     */
    private int exitCode = 0;
    private final Properties inputProperties;
    private final Properties outputProperties;

    /**
     * Constructor.
     * @param inputProperties Plugin inputs provided by user.
     * @param outputProperties Plugin outputs: the job id and its return code.
     */
    public SubmitJob(final Properties inputProperties, final Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }

    /**
     * Submits the JCL through JMON and follows the job. Without waiting, only a JCL error fails
     * the step; when waiting, the job must end within the max RC and the timeout.
     *
     * @return Exit code
     */
    public int execute() {
        JMConnection connection = null;
        try {
            final JmonInputs jmonInputs = JmonInputs.getValidatedInputs(inputProperties);
            final String jcl = inputProperties.getProperty(JCL, "");
            InputsValidator.checkIfEmpty(jcl.trim(), "JCL");
            final String ddList = inputProperties.getProperty(DD_LIST, "").trim();
            // The levels must be known before JMConnection configures its logger.
            LogConfigurator.addClassesToLoggerMap(inputProperties.getProperty(LOG_LEVELS, ""));

            connection = JMConnection.getInstance(jmonInputs);
            // The job id is stored before any waiting, so it is in the outputs even if waiting or
            // printing throws later.
            outputProperties.setProperty(JOB_ID, connection.submitJob(jcl));
            final boolean jobEndedWell;
            // Only the text true, in any case, waits for the job; blank or any other text means no
            // wait.
            if (Boolean.parseBoolean(inputProperties.getProperty(WAIT_FOR_JOB, "").trim())) {
                jobEndedWell = connection.waitForJob();
            } else {
                jobEndedWell = !connection.isJobFailedWithJclError();
            }

            connection.printJobDetails();
            if (ddList.isEmpty()) {
                connection.printJobLog();
            } else {
                // Splits on commas or line feeds, so SYSPRINT,SYSOUT names two DDs.
                connection.printOnlyGivenDDs(ddList.split("[,\n]"));
            }
            // Reached only when nothing above threw; the return code is the job object's text,
            // turned into a String.
            outputProperties.setProperty(RETURN_CODE, String.valueOf(connection.getJob().getReturnCode()));
            exitCode = jobEndedWell ? 0 : 1;
        } catch (RuntimeException runtimeException) {
            // JMON's refusals and input errors print only their message.
            System.out.println(" [Error] " + runtimeException.getMessage());
            exitCode = 1;
        } catch (Exception exception) {
            // Any other exception prints its full stack trace instead of only its message.
            exception.printStackTrace();
            exitCode = 1;
        } finally {
            disconnect(connection);
        }

        return exitCode;
    }

    /**
     * The connection is null when validation or getInstance failed before one existed, so there is
     * nothing to close.
     */
    private void disconnect(final JMConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            exitCode = 1;
        }
    }
}
