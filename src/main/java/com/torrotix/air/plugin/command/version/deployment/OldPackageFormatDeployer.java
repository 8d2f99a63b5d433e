/*
 * Deploys a component version in the older package format by preparing files in a working
 * directory and then running a REXX program. deploy turns the deploy manifest into an MVS manifest
 * saved as DeployManifestMvs.xml and extracts package.zip when it is present. It then calls
 * executeRexxProgram, which builds a RexxExecutor from the constructor's temp dataset prefix and
 * ISPF gateway path. getRexxArguments assembles that program's argument string from the file
 * paths, the trace flag and agent installed properties. The manifest is written and the package
 * extracted before the REXX call, since the arguments point at that manifest and working
 * directory.
 */
package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.torrotix.zos.common.util.AgentInstalledProperties;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.common.util.PluginFilesHelper;
import com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper;
import com.ibm.torrotix.zos.rexx.RexxExecutor;
import com.torrotix.air.plugin.command.version.common.TarUtil;

import java.io.File;

/**
 * Deploys old version package
 */
public class OldPackageFormatDeployer {

    /**
     * Together with DOUBLE_QUOTE, wraps each REXX argument in quotes and separates arguments with
     * single spaces.
     */
    private static final String SPACE = " ";
    private static final String DOUBLE_QUOTE = "\"";

    /**
     * Passed to REXX as the text "true" or "false", because StringBuilder.append(boolean) writes
     * those words.
     */
    private final boolean isTraceOn;
    /**
     * Used twice: to build the RexxExecutor and to derive the receive dataset name passed as the
     * fourth argument.
     */
    private final String tempDsnPrefix;
    private final String ispfGatewayBinPath;

    public OldPackageFormatDeployer(boolean isTraceOn, String tempDsnPrefix, String ispfGatewayPath) {
        this.isTraceOn = isTraceOn;
        this.tempDsnPrefix = tempDsnPrefix;
        this.ispfGatewayBinPath = ispfGatewayPath;
    }

    /**
     * Any exception from generation, writing, extraction or the REXX run stops the remaining steps
     * and propagates to the caller.
     */
    public void deploy(String manifestDeployFilePath, String containerMapperFilePath, String componentVersionWorkingDir) throws Exception {
        // generate DeployManifestMvs.xml from DeployManifest.xml
        String xmlString = DeployManifestMvsGenerator.generate(manifestDeployFilePath);
        // The generated manifest always overwrites this fixed name in the working directory, and
        // its path, not the original manifest's, is what REXX receives.
        String deployManifestMvsPath = componentVersionWorkingDir + File.separator + "DeployManifestMvs.xml";
        FileHelper.writeStringToFile(xmlString, deployManifestMvsPath);

        // extract package.zip into working directory
        String packageZipFilePath = componentVersionWorkingDir + File.separator + "package.zip";
        // When package.zip is absent, extraction is skipped and the REXX program still runs with
        // the same arguments.
        if(FileHelper.isFileExist(packageZipFilePath)){
            TarUtil.untar(componentVersionWorkingDir, packageZipFilePath);
        }


        executeRexxProgram(deployManifestMvsPath, containerMapperFilePath, componentVersionWorkingDir);
    }

    private void executeRexxProgram(String manifestFilePath,
                                    String containerMapperFilePath,
                                    String componentVersionWorkingDir) throws Exception {

        // A new executor is created for each deployment; nothing is kept between calls.
        RexxExecutor rexxExecutor = new RexxExecutor(tempDsnPrefix, ispfGatewayBinPath);

        String rexxArguments = getRexxArguments(manifestFilePath, containerMapperFilePath, componentVersionWorkingDir);

        // The script path comes from PluginFilesHelper, so the only thing that varies per call is
        // the argument string.
        rexxExecutor.execute(PluginFilesHelper.getDeploymentV1RexxFilePath(), rexxArguments);
    }

    private String getRexxArguments(String manifestFilePath,
                                    String containerMapperFilePath,
                                    String componentVersionWorkingDir) {
        // Sysout class, temp unit and temp volser come from this shared instance rather than from
        // constructor fields.
        AgentInstalledProperties agentInstalledProperties = AgentInstalledProperties.getInstance();

        StringBuilder rexxArgument = new StringBuilder();

        // Arguments are positional: manifest, container mapper, trace flag, receive dataset,
        // working dir, sysout class, temp unit, temp volser. For example,
        // "/w/DeployManifestMvs.xml" "/w/map.xml" "false" "<receive dsn>" "/w" "<class>" "<unit>"
        // "<volser>". Reordering these appends changes what the REXX program reads in each
        // position.
        rexxArgument.append(DOUBLE_QUOTE)
                    .append(manifestFilePath)
                    .append(DOUBLE_QUOTE)
                    .append(SPACE)
                    .append(DOUBLE_QUOTE)
                    .append(containerMapperFilePath)
                    .append(DOUBLE_QUOTE)
                    .append(SPACE)
                    .append(DOUBLE_QUOTE)
                    .append(isTraceOn)
                    .append(DOUBLE_QUOTE)
                    .append(SPACE)
                    .append(DOUBLE_QUOTE)
                    .append(TempDsnNameHelper.getReceiveDataset(tempDsnPrefix))
                    .append(DOUBLE_QUOTE)
                    .append(SPACE)
                    .append(DOUBLE_QUOTE)
                    .append(componentVersionWorkingDir)
                    .append(DOUBLE_QUOTE)
                    .append(SPACE)
                    .append(DOUBLE_QUOTE)
                    .append(agentInstalledProperties.getSysoutClass())
                    .append(DOUBLE_QUOTE)
                    .append(SPACE)
                    .append(DOUBLE_QUOTE)
                    .append(agentInstalledProperties.getTempUnit())
                    .append(DOUBLE_QUOTE)
                    .append(SPACE)
                    .append(DOUBLE_QUOTE)
                    .append(agentInstalledProperties.getTempVolser())
                    .append(DOUBLE_QUOTE);

        return rexxArgument.toString();
    }

}
