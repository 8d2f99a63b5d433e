/*
 * Static getters over three environment variables. Each returns null when its variable is unset,
 * since System.getenv does.
 */
package com.ibm.torrotix.zos.common.util;

/**
 * The folders the agent gives a step, read from the environment it starts the step in.
 */
public final class SystemEnv {

	private SystemEnv() {
		// No op
	}

	public static String getAgentHome() {
		return System.getenv("AGENT_HOME");
	}

	public static String getPluginHome() {
		return System.getenv("PLUGIN_HOME");
	}

	public static String getBuzToolkitHome() {
		return System.getenv("BUZ_TOOLKIT_HOME");
	}
}
