/*
 * Builds absolute paths to the REXX scripts shipped in the plugin home by joining
 * SystemEnv.getPluginHome with a fixed file name. Paths are rebuilt on every call, so they follow
 * the plugin home at call time, and no getter checks that the file exists.
 */
package com.ibm.torrotix.zos.common.util;

import java.io.File;

public final class PluginFilesHelper {

	/**
	 * Names are joined exactly as written. Deployment and rollback each come in more than one
	 * variant, with a separate getter per file.
	 */
	private static final String DEPLOYMENT_V2_REXX = "DeploymentV2.rexx";
	private static final String ROLLBACK_REXX = "Rollback.rexx";
	private static final String ROLLBACK_V2_REXX = "RollbackV2.rexx";
	private static final String DEPLOYMENT_V1_REXX = "DeploymentV1.rexx";
	private static final String BACKUP_REXX = "Backup.rexx";
	private static final String XMIT_RECEIVER_REXX = "XmitReceiver.rexx";
	private static final String DELETE_DATASET_REXX = "DeleteDataset.rexx";
	private static final String COPY_DATASET_REXX = "CopyDataset.rexx";

	private PluginFilesHelper() {
		//Nothing to do
	}

	/**
	 * Callers pick the V1 or V2 script themselves; nothing here chooses between them.
	 */
	public static String getDeploymentV2RexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + DEPLOYMENT_V2_REXX;
	}
	
	public static String getXmitReceiverRexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + XMIT_RECEIVER_REXX;
	}

	public static String getDeploymentV1RexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + DEPLOYMENT_V1_REXX;
	}

	public static String getRollbackRexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + ROLLBACK_REXX;
	}

	public static String getRollbackV2RexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + ROLLBACK_V2_REXX;
	}

	public static String getBackupRexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + BACKUP_REXX;
	}

	public static String getDeleteDatasetRexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + DELETE_DATASET_REXX;
	}

	public static String getCopyDatasetRexxFilePath() {
		return SystemEnv.getPluginHome() + File.separator + COPY_DATASET_REXX;
	}

}
