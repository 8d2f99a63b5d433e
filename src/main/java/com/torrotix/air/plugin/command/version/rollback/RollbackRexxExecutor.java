/*
 * Restores a version from its backup by unpacking backup.zip with TarUtil in the version work
 * directory when it exists, then running the rollback REXX program through RexxExecutor.
 * deployFromBackup is the only public entry; executeRexxProgram builds a fresh RexxExecutor from
 * the temporary prefix and gateway path for each run, and getRexxArguments supplies the program's
 * argument string.
 */
package com.torrotix.air.plugin.command.version.rollback;

import com.ibm.torrotix.zos.common.util.AgentInstalledProperties;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.common.util.PluginFilesHelper;
import com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper;
import com.ibm.torrotix.zos.rexx.RexxExecutor;
import com.torrotix.air.plugin.command.version.common.TarUtil;

import java.io.File;

class RollbackRexxExecutor {
    public static final String SPACE = " ";
    public static final String DOUBLE_QUOTE = "\"";

    private final boolean isTraceOn;
    private final String tempDsnPrefix;
    private final String ispfGatewayBinPath;

    public RollbackRexxExecutor(boolean isTraceOn, String tempDsnPrefix, String ispfGatewayPath) {
        this.isTraceOn = isTraceOn;
        this.tempDsnPrefix = tempDsnPrefix;
        this.ispfGatewayBinPath = ispfGatewayPath;
    }

    /**
     * The REXX program runs whether or not backup.zip was found; a missing archive only skips the
     * unpack step.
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
        rexxExecutor.execute(PluginFilesHelper.getRollbackRexxFilePath(), rexxArguments);
    }

    /**
     * Builds seven double-quoted values joined by single spaces: manifest path, trace flag,
     * receive data set name derived from the prefix, work directory, then sysout class, temporary
     * unit and volume serial from the agent's installed properties. With trace on and manifest
     * /w/m.xml the string starts "/w/m.xml" "true".
     */
    private String getRexxArguments(String manifestFilePath, String versionWorkDir) {
        AgentInstalledProperties agentInstalledProperties = AgentInstalledProperties.getInstance();
        return new StringBuilder()
                .append(DOUBLE_QUOTE).append(manifestFilePath).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(isTraceOn).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(TempDsnNameHelper.getReceiveDataset(tempDsnPrefix)).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(versionWorkDir).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(agentInstalledProperties.getSysoutClass()).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(agentInstalledProperties.getTempUnit()).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(agentInstalledProperties.getTempVolser()).append(DOUBLE_QUOTE)
                .toString();
    }
}
