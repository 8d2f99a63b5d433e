/*
 * Turns the rollback step's input Properties into final fields of trimmed values and flags, then
 * checks them. getValidatedInputs builds the object and runs validateInputs, while the constructor
 * alone only reads and defaults values, so code that calls it directly gets no checks. The
 * preventRiskyRollback input is split into two flags, and an empty temporary data set prefix falls
 * back to the default high-level qualifier. Getters hand the values to the rollback code, and
 * DeployedVersion is built from the same Properties.
 */
package com.torrotix.air.plugin.command.version.rollback;

import com.ibm.jzos.ZFile;
import com.ibm.team.enterprise.automation.common.VersionType;
import com.ibm.torrotix.zos.xml.utils.common.DeployedVersion;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.inputs.HfsMappingHelper;
import com.torrotix.air.plugin.inputs.InputsValidator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class RollbackPackageInputs {
    /**
     * Property keys read by the constructor; each must be present, because getProperty returns
     * null for a missing key and the trim that follows throws NullPointerException.
     */
    public static final String RESOURCE_ID = "resourceId";
    public static final String ENVIRONMENT_ID = "environmentId";
    public static final String VERSION_ID = "versionId";
    public static final String COMPONENT_ID = "componentId";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_TYPE = "versionType";
    public static final String DEPLOY_BASE_PATH = "deployBasePath";
    public static final String TEMP_DSN_PREFIX = "tempDsnPrefix";
    public static final String PREVENT_RISKY_ROLLBACK = "preventRiskyRollback";
    public static final String DRY_RUN_FOR_RISKY = "dryRunForRisky";
    public static final String PRINT_LOGS = "printLogs";
    public static final String CHECK_ACCESS = "checkAccess";
    public static final String DEL_BACK_UP_FILES = "delBackUpFiles";
    public static final String HFS_TARGET_DIR = "hfsTargetDir";
    public static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";
    /**
     * Not a property key: the exact, case-sensitive value of preventRiskyRollback that sets
     * shouldRollbackNonRiskyArtifacts and clears isPreventRiskyRollbackEnabled.
     */
    public static final String ROLLBACK_NON_RISKY_ARTIFACTS = "RollbackNonRiskyArtifacts";

    private final String resourceId;
    private final String environmentId;
    private final String versionId;
    private final String componentId;
    private final String componentName;
    private final String versionName;
    /**
     * Used only by validateVersionType; no getter exposes it.
     */
    private final String versionType;
    private final String tempDsnPrefix;
    /**
     * At most one of these two flags is true; both are false when preventRiskyRollback is neither
     * the special value nor a string parseBoolean reads as true.
     */
    private final boolean shouldRollbackNonRiskyArtifacts;
    private final boolean isPreventRiskyRollbackEnabled;
    private final boolean isPrintLogsEnabled;
    private final boolean isDryRunEnabled;
    private final boolean isCheckAccessEnabled;
    private final boolean isDeleteBackupFilesEnabled;
    private final String hfsMapping;
    private final String ispfGatewayBinPath;
    private final DeployedVersion deployedVersion;

    /**
     * Reads and trims every value without validating it; empty strings are stored as they are,
     * apart from the temporary data set prefix.
     */
    public RollbackPackageInputs(Properties inputProperties) {
        this.resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        this.environmentId = inputProperties.getProperty(ENVIRONMENT_ID).trim();
        this.versionId = inputProperties.getProperty(VERSION_ID).trim();
        this.componentId = inputProperties.getProperty(COMPONENT_ID).trim();
        this.componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
        this.versionName = inputProperties.getProperty(VERSION_NAME).trim();
        this.versionType = inputProperties.getProperty(VERSION_TYPE).trim();
        String passedTempDsnPrefix = inputProperties.getProperty(TEMP_DSN_PREFIX).trim();
        // An empty prefix, including one that was only whitespace before trimming, is replaced by
        // the high-level qualifier ZFile reports as the default.
        this.tempDsnPrefix = passedTempDsnPrefix.isEmpty() ? ZFile.getDefaultHLQ() : passedTempDsnPrefix;
        this.ispfGatewayBinPath = inputProperties.getProperty(ISPF_GATEWAY_PATH).trim();
        this.hfsMapping = HfsMappingHelper.determineMapping(inputProperties.getProperty(HFS_TARGET_DIR).trim());
        String preventRiskyRollback = inputProperties.getProperty(PREVENT_RISKY_ROLLBACK).trim();
        // The match is case-sensitive: "RollbackNonRiskyArtifacts" gives true and false, while
        // "rollbacknonriskyartifacts" falls to parseBoolean and leaves both flags false.
        if (preventRiskyRollback.equals(ROLLBACK_NON_RISKY_ARTIFACTS)) {
            this.shouldRollbackNonRiskyArtifacts = true;
            this.isPreventRiskyRollbackEnabled = false;
        } else {
            // parseBoolean is true only for "true" in any letter case, so "TRUE" enables
            // prevention and "yes" or an empty value disables it.
            isPreventRiskyRollbackEnabled = Boolean.parseBoolean(preventRiskyRollback);
            this.shouldRollbackNonRiskyArtifacts = false;
        }
        this.isDryRunEnabled = Boolean.parseBoolean(inputProperties.getProperty(DRY_RUN_FOR_RISKY).trim());
        this.isPrintLogsEnabled = Boolean.parseBoolean(inputProperties.getProperty(PRINT_LOGS).trim());
        this.isCheckAccessEnabled = Boolean.parseBoolean(inputProperties.getProperty(CHECK_ACCESS).trim());
        this.isDeleteBackupFilesEnabled = Boolean.parseBoolean(inputProperties.getProperty(DEL_BACK_UP_FILES).trim());
        // DeployedVersion receives the whole Properties object rather than the trimmed fields
        // above.
        this.deployedVersion = new DeployedVersion(inputProperties);
    }

    /**
     * Construction followed by validation, so a returned object has been through validateInputs.
     */
    public static RollbackPackageInputs getValidatedInputs(final Properties inputProperties) throws IOException {
        RollbackPackageInputs pluginInputs = new RollbackPackageInputs(inputProperties);
        pluginInputs.validateInputs();
        return pluginInputs;
    }

    /**
     * Only the environment, version and component ids, the gateway path, the version type and the
     * prefix length are checked, in this order; resource id, component name and version name are
     * not.
     */
    private void validateInputs() throws IOException {
        InputsValidator.checkIfEmpty(this.environmentId, "Environment Id");
        InputsValidator.checkIfEmpty(this.versionId, "Version Id");
        InputsValidator.checkIfEmpty(this.componentId, "Component Id");
        InputsValidator.checkIfEmpty(this.ispfGatewayBinPath, "ISPF Gateway Path");
        validateVersionType();
        // Runs after the constructor's empty-prefix fallback, so the length check sees the default
        // qualifier when no prefix was given.
        InputsValidator.checkDsnPrefixLength(tempDsnPrefix);
    }

    /**
     * Any letter case is accepted because the value is upper-cased before VersionType.valueOf; for
     * example "full" resolves to FULL.
     */
    private void validateVersionType() {
        InputsValidator.checkIfEmpty(this.versionType, "Version Type");
        try {
            VersionType.valueOf(this.versionType.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            // An unknown value such as "abc" is reported together with the list of all VersionType
            // constants.
            throw new InvalidInputException("Invalid version type - " + this.versionType + ". Valid Version Types are " + Arrays.toString(VersionType.values()));
        }

        // A recognised type can still be refused: full and linked versions cannot be rolled back,
        // and the message names the version by versionName.
        if (this.versionType.equalsIgnoreCase(VersionType.FULL.name())) {
            throw new InvalidInputException("Rollback is not supported for full version " + versionName);
        }
        else if (this.versionType.equalsIgnoreCase(VersionType.LINKED.name())) {
            throw new InvalidInputException("Rollback is not supported for linked version " + versionName);
        }
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getTempDsnPrefix() {
        return tempDsnPrefix;
    }

    public boolean isPreventRiskyRollbackEnabled() {
        return isPreventRiskyRollbackEnabled;
    }

    public boolean isPrintLogsEnabled() {
        return isPrintLogsEnabled;
    }

    public boolean isDryRunEnabled() {
        return isDryRunEnabled;
    }

    public boolean isCheckAccessEnabled() {
        return isCheckAccessEnabled;
    }

    public boolean isDeleteBackupFilesEnabled() {
        return isDeleteBackupFilesEnabled;
    }

    public String getHfsMapping() {
        return hfsMapping;
    }

    public String getIspfGatewayBinPath() {
        return ispfGatewayBinPath;
    }

    public DeployedVersion getDeployedVersion() {
        return deployedVersion;
    }

    public boolean shouldRollbackNonRiskyArtifacts() {
        return shouldRollbackNonRiskyArtifacts;
    }
}
