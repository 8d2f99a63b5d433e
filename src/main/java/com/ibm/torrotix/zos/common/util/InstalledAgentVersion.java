/*
 * Reads the installed.version property from the toolkit's conf/installed.version file and compares
 * it with a requested version part by part as integers. The public check joins the two steps. It
 * loads the version from disk on each call and then compares, so IOException or the property
 * exceptions come before any comparison.
 */
package com.ibm.torrotix.zos.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class InstalledAgentVersion {

	private static final String INSTALLED_VERSION = "installed.version";
	private static final String CONF = "conf";
	/**
	 * split takes a regular expression, so the dot is escaped to match it literally.
	 */
	private static final String PERIOD = "\\.";

	/**
	 * Tests if the installed toolkit version is greater than or equal to agentVersionToCheck
	 */
	public static boolean isGreaterThanOrEqualTo(String agentVersionToCheck) throws IOException {
		return isGreaterThanOrEqualTo(getAgentToolkitVersion(), agentVersionToCheck);
	}

	protected static boolean isGreaterThanOrEqualTo(String agentVersion, String agentVersionToCheck) {
		// Both versions need at least three dot-separated integer parts. Fewer raise
		// ArrayIndexOutOfBoundsException, non-numbers raise NumberFormatException, and extra parts
		// are ignored.
		String[] agentVersionBits = agentVersion.split(PERIOD);
		int versionNumber = Integer.parseInt(agentVersionBits[0]);
		int releaseNumber = Integer.parseInt(agentVersionBits[1]);
		int modificationNumber = Integer.parseInt(agentVersionBits[2]);

		String[] checkAgentVersionBits = agentVersionToCheck.split(PERIOD);
		int checkVersionNumber = Integer.parseInt(checkAgentVersionBits[0]);
		int checkReleaseNumber = Integer.parseInt(checkAgentVersionBits[1]);
		int checkModificationNumber = Integer.parseInt(checkAgentVersionBits[2]);

		// Numeric comparison orders 3.0.10 after 3.0.9, which a text comparison would not. Equal
		// versions return true.
		if (versionNumber > checkVersionNumber) {
			return true;
		} else if (versionNumber < checkVersionNumber) {
			return false;
		} else {
			if (releaseNumber > checkReleaseNumber) {
				return true;
			} else if (releaseNumber < checkReleaseNumber) {
				return false;
			} else {
				return modificationNumber >= checkModificationNumber;
			}
		}
	}

	private static String getAgentToolkitVersion() throws IOException {
		String toolkitBinaryVersionFilePath = SystemEnv.getBuzToolkitHome() + File.separator + CONF + File.separator + INSTALLED_VERSION;
		return getInstalledVersion(toolkitBinaryVersionFilePath);
	}

	static String getInstalledVersion(String toolkitBinaryVersionFilePath) throws IOException {
		Properties toolkitProperties = new Properties();
		try (
				FileInputStream fis = new FileInputStream(toolkitBinaryVersionFilePath);
				InputStreamReader inputStreamReader = new InputStreamReader(fis, StandardCharsets.UTF_8)
			) {
			toolkitProperties.load(inputStreamReader);
		}
		// The value is trimmed, so a key present with only blanks is reported as empty rather than
		// returned.
		if (toolkitProperties.containsKey(INSTALLED_VERSION)) {
			String installedVersion = toolkitProperties.getProperty(INSTALLED_VERSION).trim();
			if (installedVersion.isEmpty()) {
				throw new EmptyPropertyException("Property " + INSTALLED_VERSION + " is empty in " +
						toolkitBinaryVersionFilePath + " file");
			}
			return installedVersion;
		} else {
			throw new PropertyNotFoundException("Property " + INSTALLED_VERSION + " is not found in " +
					toolkitBinaryVersionFilePath + " file");
		}
	}
}
