/*
 * Follows the same backup-then-REXX rollback flow as RollbackRexxExecutor, but runs the V2
 * rollback REXX program with a different argument list. deployFromBackup unpacks backup.zip with
 * TarUtil in the version work directory when present, then executeRexxProgram creates a
 * RexxExecutor from the temporary prefix and gateway path for this run and hands it the string
 * from getRexxArguments.
 */
package com.torrotix.air.plugin.command.version.rollback;

import com.ibm.torrotix.zos.common.util.AgentInstalledProperties;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.common.util.PluginFilesHelper;
import com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper;
import com.ibm.torrotix.zos.rexx.RexxExecutor;
import com.torrotix.air.plugin.command.version.common.TarUtil;

import java.io.File;

class RollbackV2RexxExecutor {
    public static final String SPACE = " ";
    public static final String DOUBLE_QUOTE = "\"";

    private final boolean isTraceOn;
    private final String tempDsnPrefix;
    private final String ispfGatewayBinPath;

    public RollbackV2RexxExecutor(boolean isTraceOn, String tempDsnPrefix, String ispfGatewayPath) {
        this.isTraceOn = isTraceOn;
        this.tempDsnPrefix = tempDsnPrefix;
        this.ispfGatewayBinPath = ispfGatewayPath;
    }

    /**
     * The unpack step is skipped when backup.zip is absent, but the REXX program is still run.
     */
    public void deployFromBackup(String rollbackManifestFilePath, String versionWorkDir) throws Exception {
        String backupZipFilePath = versionWorkDir + File.separator + "backup.zip";
        if (FileHelper.isFileExist(backupZipFilePath)) {
            TarUtil.untar(versionWorkDir, backupZipFilePath);
        }
        executeRexxProgram(rollbackManifestFilePath, versionWorkDir);
    }

    private void executeRexxProgram(String manifestFilePath, String versionWorkDir) throws Exception {
        RexxExecutor rexxExecutor = new RexxExecutor(tempDsnPrefix, ispfGatewayBinPath);
        String rexxArguments = getRexxArguments(manifestFilePath, versionWorkDir);
        rexxExecutor.execute(PluginFilesHelper.getRollbackV2RexxFilePath(), rexxArguments);
    }

    /**
     * Builds seven double-quoted, space-separated values: manifest path, the
     * backupDatasetProperties.xml path inside the work directory, trace flag, receive data set
     * name, work directory, temporary unit and volume serial; unlike RollbackRexxExecutor it
     * passes no sysout class. For work directory /w on a system whose separator is a slash, the
     * second value is "/w/backupDatasetProperties.xml".
     */
    private String getRexxArguments(String manifestFilePath, String versionWorkDir) {
        AgentInstalledProperties agentInstalledProperties = AgentInstalledProperties.getInstance();
        return new StringBuilder()
                .append(DOUBLE_QUOTE).append(manifestFilePath).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(versionWorkDir).append(File.separator).append("backupDatasetProperties.xml").append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(isTraceOn).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(TempDsnNameHelper.getReceiveDataset(tempDsnPrefix)).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(versionWorkDir).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(agentInstalledProperties.getTempUnit()).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(agentInstalledProperties.getTempVolser()).append(DOUBLE_QUOTE)
                .toString();
    }
}
