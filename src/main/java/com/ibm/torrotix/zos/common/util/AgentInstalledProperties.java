package com.ibm.torrotix.zos.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Class to hold values derived from the agent's conf/agent/installed.properties file.
 */
public class AgentInstalledProperties {

	private static final String CONF = "conf";
	private static final String AGENT = "agent";
	private static final String INSTALLED_PROPERTIES = "installed.properties";

	private static final String MVS_SYSOUT_CLASS = "mvs.sysoutclass";
	private static final String MVS_TEMP_UNIT = "mvs.tempunit";
	private static final String MVS_TEMP_VOLSER = "mvs.tempvolser";

	private static final String EMPTY_STRING = "";
	private static final String DEFAULT_TEMP_UNIT = "SYSALLDA";

	private static AgentInstalledProperties instance;

	private final Properties installedProperties = new Properties();

	private AgentInstalledProperties() {
		// No op
	}

	/**
	 * Creates and loads the single instance on the first call that reads the file; later calls
	 * return the same instance without rereading it.
	 */
	public static AgentInstalledProperties getInstance() {
		if (instance == null) {
			AgentInstalledProperties loaded = new AgentInstalledProperties();
			loaded.loadProperties();
			instance = loaded;
		}
		return instance;
	}

	// Load values from the installed.properties file
	private void loadProperties() {
		String installedPropertiesPath = SystemEnv.getAgentHome() + File.separator + CONF + File.separator + AGENT
				+ File.separator + INSTALLED_PROPERTIES;
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(installedPropertiesPath), StandardCharsets.UTF_8)) {
			installedProperties.load(reader);
		} catch (IOException ioException) {
			// Only the message of the read failure is kept, and it surfaces from each getInstance
			// call while the file is missing or unreadable.
			throw new RuntimeException(ioException.getMessage());
		}
	}

	/**
	 * Returns an empty string when mvs.sysoutclass is absent; mvs.tempvolser behaves the same way.
	 */
	public String getSysoutClass() {
		return installedProperties.getProperty(MVS_SYSOUT_CLASS, EMPTY_STRING);
	}

	/**
	 * Falls back to SYSALLDA when mvs.tempunit is absent.
	 */
	public String getTempUnit() {
		return installedProperties.getProperty(MVS_TEMP_UNIT, DEFAULT_TEMP_UNIT);
	}

	public String getTempVolser() {
		return installedProperties.getProperty(MVS_TEMP_VOLSER, EMPTY_STRING);
	}
}
