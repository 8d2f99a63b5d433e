/*
 * Holds the inputs for generating artifact info text and exposes them to the generation library
 * through ServerInputs. The constructor reads and trims the Properties values, and
 * getValidatedInputs then applies the cross-field checks. targetDataset and deployAction are the
 * only mutable fields. ignoreTargetDataset and ignoreDeployAction blank them after validation, so
 * later callers read them as empty.
 */
package com.torrotix.air.plugin.command.generate.artifact.info;

import com.ibm.team.enterprise.automation.common.VersionType;
import com.ibm.torrotix.zos.generate.artifact.info.LoopType;
import com.ibm.torrotix.zos.generate.artifact.info.utils.ServerInputs;
import com.ibm.torrotix.zos.xml.utils.common.DeployedVersion;
import com.ibm.torrotix.zos.xml.utils.deploy.OrderBy;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.inputs.InputsValidator;

import java.util.Arrays;
import java.util.Properties;

class GenerateInfoInputs implements ServerInputs {

    /**
     * Keys under which the plugin inputs are looked up in the Properties.
     */
    public static final String LOOP_TYPE = "loopType";
    public static final String DEPLOY_TYPE_NAME = "deployTypeName";
    public static final String SRC_DATASET_NAME = "srcDatasetName";
    public static final String DATASET_NAME = "datasetName";
    public static final String MEMBER_NAME = "memberName";
    public static final String CUST_PROPERTIES = "custProperties";
    public static final String TEMPLATE_TEXT = "templateText";
    public static final String ORDER_BY = "orderBy";
    public static final String FAIL_ON_EMPTY = "failOnEmpty";
    public static final String IGNORE_UNRESOLVED = "ignoreUnresolved";
    public static final String DEPLOY_BASE_PATH = "deployBasePath";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSION_NAME = "versionName";
    public static final String RESOURCE_ID = "resourceId";
    public static final String DEPLOY_ACTION = "deployAction";
    public static final String VERSION_TYPE = "versionType";
    public static final String VERSION_ID = "versionId";
    public static final String CURRENT_VERSION_ID = "currentVersionId";


    /**
     * Holds the two characters backslash and n. The constructor replaces each occurrence in the
     * template with a real line feed, so template text "A\nB" becomes two lines.
     */
    private static final String ESCAPED_NEW_LINE = "\\n";
    private static final String NEW_LINE = "\n";

    private final String componentName;
    private final String versionName;
    private final String resourceId;
    private final boolean failOnEmpty;
    private final LoopType loopType;
    private final String deployType;
    private final String sourceContainer;
    private final String versionType;
    private final String versionId;
    private final String currentVersionId;
    /**
     * Not final because ignoreTargetDataset may clear it after validation.
     */
    private String targetDataset;
    private final String resourceName;
    private final String customPropertyLines;
    private final String template;
    private final OrderBy orderBy;
    private final boolean ignoreUnresolved;
    /**
     * Not final because ignoreDeployAction may clear it after validation.
     */
    private String deployAction;
    private final DeployedVersion deployedVersion;

    /**
     * Constructor.
     * @param inputProperties Plugin inputs provided by user.
     */
    private GenerateInfoInputs(final Properties inputProperties) {
        // Enum.valueOf needs the exact constant name; the value is not trimmed. An unknown name
        // throws IllegalArgumentException, and a missing key throws NullPointerException.
        this.loopType = LoopType.valueOf(inputProperties.getProperty(LOOP_TYPE));
        this.deployType = inputProperties.getProperty(DEPLOY_TYPE_NAME).trim();
        this.sourceContainer = inputProperties.getProperty(SRC_DATASET_NAME).trim();
        this.targetDataset = inputProperties.getProperty(DATASET_NAME).trim();
        this.resourceName = inputProperties.getProperty(MEMBER_NAME).trim();
        this.customPropertyLines = inputProperties.getProperty(CUST_PROPERTIES).trim();

        // The template is not trimmed, so surrounding whitespace is kept in the output. Only the
        // emptiness check in validateInputs trims it.
        final String inputTemplate = inputProperties.getProperty(TEMPLATE_TEXT);
        this.template = inputTemplate.replace(ESCAPED_NEW_LINE, NEW_LINE);
        this.orderBy = OrderBy.valueOf(inputProperties.getProperty(ORDER_BY));

        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text, or
        // a missing key, gives false.
        this.failOnEmpty = Boolean.parseBoolean(inputProperties.getProperty(FAIL_ON_EMPTY));
        this.ignoreUnresolved = Boolean.parseBoolean(inputProperties.getProperty(IGNORE_UNRESOLVED));

        this.deployAction = inputProperties.getProperty(DEPLOY_ACTION).trim();

        this.componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
        this.versionName = inputProperties.getProperty(VERSION_NAME).trim();
        this.resourceId = inputProperties.getProperty(RESOURCE_ID).trim();

        // DeployedVersion is built from the whole Properties object, not from fields read here.
        this.deployedVersion = new DeployedVersion(inputProperties);
        this.versionType = inputProperties.getProperty(VERSION_TYPE).trim();
        this.versionId = inputProperties.getProperty(VERSION_ID).trim();
        this.currentVersionId = inputProperties.getProperty(CURRENT_VERSION_ID).trim();
    }

    /**
     * Creates the GenerateInfoInputs object from the Properties.
     *
     * @param inputProperties Properties object containing the plugin inputs provided by user.
     * @return An object of GenerateInfoInputs
     */
    public static GenerateInfoInputs getValidatedInputs(final Properties inputProperties) {

        final GenerateInfoInputs pluginInputs = new GenerateInfoInputs(inputProperties);
        pluginInputs.validateInputs();

        return pluginInputs;
    }

    /**
     * Validates the inputs provided by user.
     */
    private void validateInputs() {
        // A template containing only whitespace counts as empty and is rejected.
        InputsValidator.checkIfEmpty(template.trim(), "Template");

        InputsValidator.checkIfEmpty(versionType, "Version Type");
        // Runs after the emptiness check, so an empty version type is reported as missing rather
        // than as invalid.
        validateVersionType();
        InputsValidator.checkIfEmpty(versionId, "Version Id");

        // Example: Sequential or Member with deployAction "created" passes. Any other loop type
        // with a non-empty action throws. An empty action is accepted with every loop type.
        final boolean isLoopTypeNeitherSequentialNorMember = loopType != LoopType.Sequential && loopType != LoopType.Member;
        if (!deployAction.isEmpty() && isLoopTypeNeitherSequentialNorMember) {
            throw new InvalidInputException("Unsupported Loop Type '" + loopType + "' found with deployment action. "
                    + "Deployment Action is supported for Loop Types - 'Sequential' or 'PDS Member'");
        }

        // A non-empty target dataset filter is accepted only when LoopType.isDatasetLevel reports
        // true for the chosen loop type.
        if (!targetDataset.isEmpty() && !LoopType.isDatasetLevel(loopType)) {
            throw new InvalidInputException("Target Dataset Filter is applicable for only dataset/member loop types.");
        }
    }

    /**
     * Validates if the version type is valid or not.
     * Throws IllegalArgumentException error if version is invalid.
     */
    private void validateVersionType() {
        try {
            // The value is upper-cased only for the lookup, and the stored versionType keeps its
            // original case. The library's exception is replaced by one that lists every allowed
            // value.
            VersionType.valueOf(versionType.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid Version Type. Allowed values are " + Arrays.toString(VersionType.values()));
        }
    }

    public String getComponentName() {
        return componentName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isFailOnEmpty() {
        return failOnEmpty;
    }

    public LoopType getLoopType() {
        return loopType;
    }

    public String getDeployType() {
        return deployType;
    }

    public String getSourceContainer() {
        return sourceContainer;
    }

    public String getTargetDataset() {
        return targetDataset;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getCustomPropertyLines() {
        return customPropertyLines;
    }

    public String getTemplate() {
        return template;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public boolean isIgnoreUnresolved() {
        return ignoreUnresolved;
    }

    public String getDeployAction() {
        return deployAction;
    }

    /**
     * Called only after validation, so the target-dataset check already ran on the original value.
     * Later getTargetDataset calls return "".
     */
    public void ignoreTargetDataset() {
        targetDataset = "";
    }

    public void ignoreDeployAction() {
        deployAction = "";
    }

    public DeployedVersion getDeployedVersion() {
        return deployedVersion;
    }

    /**
     * Compares without regard to case, matching the upper-casing in validateVersionType. For
     * example, "linked" counts as linked.
     */
    public boolean isLinkedVersion() {
        return versionType.equalsIgnoreCase(VersionType.LINKED.name());
    }

    public String getVersionType() {
        return versionType;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getCurrentVersionId() {
        return currentVersionId;
    }
}
