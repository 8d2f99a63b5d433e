/*
 * Generates artifact info text for a version and returns 0 on success or 1 on any failure. If the
 * version is deployed, its package manifest is used; otherwise one is built from the inputs. When
 * the version is not deployed, the target dataset and deployment action filters are first blanked
 * with a warning. The manifest is sorted, paired with a rollback manifest when needed, and run
 * through filters built from the inputs. The text is printed and stored in the output properties
 * "text" and "count".
 */
package com.torrotix.air.plugin.command.generate.artifact.info;

import com.ibm.torrotix.zos.generate.artifact.info.ArtifactInfo;
import com.ibm.torrotix.zos.generate.artifact.info.DeploymentAction;
import com.ibm.torrotix.zos.generate.artifact.info.FilterInputs;
import com.ibm.torrotix.zos.generate.artifact.info.Filters;
import com.ibm.torrotix.zos.generate.artifact.info.LoopType;
import com.ibm.torrotix.zos.generate.artifact.info.utils.CustomPropertiesParser;
import com.ibm.torrotix.zos.generate.artifact.info.utils.ServerManifest;
import com.ibm.torrotix.zos.xml.utils.common.DeployedVersion;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackManifest;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

public class GenerateVersionArtifactInfo {

    private final Properties inputProperties;
    private final Properties outputProperties;

    /**
     * Set at the start of execute. Every private helper reads it, so none of them may run before
     * that assignment.
     */
    private GenerateInfoInputs pluginInputs;

    /**
     * Constructor.
     * @param inputProperties Plugin inputs provided by user.
     * @param outputProperties Plugin outputs.
     */
    public GenerateVersionArtifactInfo(final Properties inputProperties, final Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }

    public int execute() {
        try {
            this.pluginInputs = GenerateInfoInputs.getValidatedInputs(inputProperties);

            final DeployedVersion deployedVersion = pluginInputs.getDeployedVersion();
            // Must happen before the rollback manifest and filters are built, since both read
            // deployAction. With the action blanked, a rollback manifest is fetched only for the
            // DeletedMemberExcludingMissingMembers loop type.
            if (!deployedVersion.exist()) {
                ignoreTargetDatasetIfExist();
                ignoreDeployActionIfExist();
            }

            final PackageManifest packageManifest = getPackageManifest()
                    .sort(pluginInputs.getOrderBy());

            final Optional<RollbackManifest> rollbackManifest = getRollbackManifest();

            final Filters filters = buildFilters();

            final ArtifactInfo artifactInfo;
            // Selects the generate overload that also takes the rollback manifest whenever one was
            // fetched.
            if (rollbackManifest.isPresent()) {
                artifactInfo = ArtifactInfo.generate(filters, packageManifest, rollbackManifest.get());
            } else {
                artifactInfo = ArtifactInfo.generate(filters, packageManifest);
            }

            // Runs before printing and output, so unresolved properties stop the step before any
            // output property is set.
            if (!pluginInputs.isIgnoreUnresolved()) {
                ArtifactInfo.checkForUnresolvedProperty(artifactInfo.getText());
            }

            printGeneratedTextToConsole(artifactInfo.getText());
            // Output properties are set before the fail-on-empty check. If that check throws,
            // "text" and "count" still hold the empty result.
            setOutputProperties(artifactInfo);

            // Text made only of whitespace counts as empty. The thrown RuntimeException reaches
            // the generic catch, which prints a stack trace and returns 1.
            if (pluginInputs.isFailOnEmpty() && artifactInfo.getText().trim().isEmpty()) {
                throw new RuntimeException("Step failed because Fail On Empty is checked and the generation result is empty.");
            }

            return 0;
        } catch (MissingInputException | InvalidInputException | IllegalArgumentException exception) {
            // Input and argument errors print only their message. All other exceptions print a
            // full stack trace, and both paths return 1.
            System.out.println(" [Error] " + exception.getMessage());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return 1;
    }

    private Filters buildFilters() {
        final FilterInputs filterInputs = new FilterInputs(pluginInputs.getLoopType(), pluginInputs.getTemplate());

        filterInputs.setSourceContainer(pluginInputs.getSourceContainer());
        filterInputs.setTargetDataset(pluginInputs.getTargetDataset());
        filterInputs.setDeployType(pluginInputs.getDeployType());
        filterInputs.setResource(pluginInputs.getResourceName());

        final Map<String, String> customPropertiesMap = CustomPropertiesParser.parseIntoMap(pluginInputs.getCustomPropertyLines());
        filterInputs.setCustomProperties(customPropertiesMap);

        final String deploymentActionValue = pluginInputs.getDeployAction();
        // An empty action adds no deployment action filter. It may be empty because the user left
        // it blank or because it was cleared for a version that is not deployed.
        if (!deploymentActionValue.isEmpty()) {
            final DeploymentAction deploymentAction = convertToEnum(deploymentActionValue);
            filterInputs.setDeploymentAction(deploymentAction);
        }

        return filterInputs;
    }

    private DeploymentAction convertToEnum(final String deploymentActionValue) {
        try {
            // The value is upper-cased before lookup, so input case does not matter. An unknown
            // name is rethrown as IllegalArgumentException with a readable message, which execute
            // prints without a stack trace.
            return DeploymentAction.valueOf(deploymentActionValue.toUpperCase());

        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("ERROR: Invalid value '" + deploymentActionValue
                    + "' Action value can be either 'created' or 'updated'.");

        }
    }

    private Optional<RollbackManifest> getRollbackManifest() throws XMLStreamException, IOException {
        if (isRollbackManifestOperationsNeeded()) {
            final DeployedVersion deployedVersion = pluginInputs.getDeployedVersion();

            return Optional.of(deployedVersion.getRollbackManifest());
        }

        return Optional.empty();
    }

    private boolean isRollbackManifestOperationsNeeded() {
        // A rollback manifest is needed when the deployment action filter is in use, or when the
        // loop type is DeletedMemberExcludingMissingMembers.
        if (!pluginInputs.getDeployAction().isEmpty()) { //Deployment Action filter in use.
            return true;
        }

        return pluginInputs.getLoopType() == LoopType.DeletedMemberExcludingMissingMembers; //Deleted Member loop type.
    }

    private void ignoreTargetDatasetIfExist() {
        if (!pluginInputs.getTargetDataset().isEmpty()) {
            System.out.println("Warning: Target Dataset Name Filter ignored because version " + pluginInputs.getVersionName() + " is not deployed");
            pluginInputs.ignoreTargetDataset();
        }
    }

    private void ignoreDeployActionIfExist() {
        if (!pluginInputs.getDeployAction().isEmpty()) {
            System.out.println("Warning: Deployment Action Filter ignored because version " + pluginInputs.getVersionName() + " is not deployed");
            pluginInputs.ignoreDeployAction();
        }
    }

    private PackageManifest getPackageManifest() throws Exception {
        final DeployedVersion deployedVersion = pluginInputs.getDeployedVersion();
        if (deployedVersion.exist()) {
            return deployedVersion.getPackageManifest();
        }

        // When no deployed version exists, the manifest is built from this object's inputs through
        // the ServerInputs interface.
        return ServerManifest.from(pluginInputs);
    }

    private void printGeneratedTextToConsole(final String text) {
        System.out.println();
        System.out.println("Output text:");
        System.out.println("========================================================================================================================");
        System.out.println(text);
        System.out.println("========================================================================================================================");
    }

    private void setOutputProperties(final ArtifactInfo artifactInfo) {
        outputProperties.setProperty("text", artifactInfo.getText());
        // The count is stored as a decimal string, for example "3".
        outputProperties.setProperty("count", Long.toString(artifactInfo.getCount()));
    }
}
