/*
 * Deletes the datasets or members named in the plugin inputs by running a REXX script through the
 * ISPF gateway. The inputs are validated, turned into delete records, and written to a temporary
 * action dataset whose name comes from the dataset prefix. That dataset name is then passed to the
 * script. The temporary dataset is deleted in the finally block on every path, and the shared
 * exitCode field records failures from both the main work and that cleanup.
 */
package com.torrotix.air.plugin.command.delete.datasets;

import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFileException;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecord;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecordsWriter;
import com.ibm.torrotix.zos.common.util.PluginFilesHelper;
import com.ibm.torrotix.zos.dataset.util.DatasetHelper;
import com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper;
import com.ibm.torrotix.zos.rexx.RexxExecutor;

import java.util.List;
import java.util.Properties;

public class DeleteDataset {

    /**
     * Starts at 0 and is only ever set to 1. Both catch blocks in execute and the cleanup in
     * deleteDataset write it, so a failed cleanup turns an otherwise successful run into exit code
     * 1.
     */
    private int exitCode = 0;
    private final Properties inputProperties;

    /**
     * Constructor.
     * @param inputProperties Plugin inputs provided by user.
     * @param ignoredOutputProperties Plugin outputs.
     */
    public DeleteDataset(
            final Properties inputProperties,
            final Properties ignoredOutputProperties) {

        this.inputProperties = inputProperties;
    }

    /**
     * Executes the REXX to delete datasets and/or members from datasets.
     *
     * @return Exit code
     */
    @SuppressWarnings("ConvertToTryWithResources")
    public int execute() {
        // Declared outside the try so the finally block can reach it. It stays null if validation
        // or record generation fails before the name is built.
        String tempActionDsn = null;
        try {
            final DeleteDatasetInputs pluginInput = DeleteDatasetInputs.getValidatedInputs(inputProperties);
            final List<DatasetRecord> deleteRecords = DeleteRecordsGenerator.generate(pluginInput);
            tempActionDsn = TempDsnNameHelper.getActionDsnName(pluginInput.getDsnPrefix());

            // The records must be in the action dataset before the script runs, because the script
            // receives only that dataset's name.
            DatasetRecordsWriter.write(deleteRecords, tempActionDsn);

            RexxExecutor rexxExecutor = new RexxExecutor(pluginInput.getDsnPrefix(),
                                pluginInput.getIspfGatewayBinariesPath());
            rexxExecutor.execute(PluginFilesHelper.getDeleteDatasetRexxFilePath(), tempActionDsn);

        } catch (RuntimeException runtimeException) {
            // Runtime failures go through handleRuntimeExceptions, which prints a full trace only
            // for RcException. Checked exceptions fall to the next catch and always print a full
            // stack trace.
            handleRuntimeExceptions(runtimeException);
            exitCode = 1;
        } catch (Exception exception) {
            exception.printStackTrace();
            exitCode = 1;
        } finally {
            // Runs whether the steps above succeeded or failed. Because exitCode is returned only
            // after this block, a cleanup failure is reflected in the return value.
            deleteDataset(tempActionDsn);
        }

        return exitCode;
    }

    /**
     * Prints the Exception message or Stack Trace upon error.
     * @param exception The runtime exception.
     */
    private void handleRuntimeExceptions(final Exception exception) {
        if (exception instanceof RcException) {
            exception.printStackTrace();
        } else {
            // For other runtime exceptions, only a single line with the message is printed,
            // prefixed " [Error] ".
            System.out.println(" [Error] " + exception.getMessage());
        }
    }

    /**
     * Deletes the given dataset.
     *
     * @param dataset Name of the dataset to be deleted.
     */
    private void deleteDataset(final String dataset) {
        try {
            DatasetHelper.deleteDataset(dataset);
        } catch (ZFileException e) {
            e.printStackTrace();
            exitCode = 1;
        }
    }
}
