/*
 * Reads the delete-dataset plugin properties, trims them, and rejects input combinations the
 * delete step cannot handle. getValidatedInputs constructs the object and then runs validate; the
 * first failed check throws MissingInputException or InvalidInputException. A blank temporary
 * prefix falls back to ZFile's default high-level qualifier before its length is checked.
 */
package com.torrotix.air.plugin.command.delete.datasets;

import com.ibm.jzos.ZFile;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;
import com.torrotix.air.plugin.inputs.InputsValidator;

import java.util.Properties;
import java.util.regex.Pattern;

class DeleteDatasetInputs {

    /**
     * Multiple datasets are expected to be separated by the platform line separator.
     * hasMultipleDatasetsWithMemberList looks for it to detect more than one dataset.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private final String datasets;
    private final String members;
    private final String tempDsnPrefix;
    private final String ispfGatewayBinariesPath;

    private DeleteDatasetInputs(final Properties inputProperties) {
        // Properties.getProperty returns null for an absent key, so trim would throw
        // NullPointerException. The four keys read here must therefore all be present, even when
        // empty.
        this.datasets = inputProperties.getProperty("datasetName").trim();
        this.members = inputProperties.getProperty("membersList").trim();
        // An empty or all-blank prefix is replaced by ZFile.getDefaultHLQ(). The chosen value is
        // what checkDsnPrefixLength later checks.
        this.tempDsnPrefix = inputProperties.getProperty("tempDsnPrefix").trim().isEmpty() ? ZFile.getDefaultHLQ()
            : inputProperties.getProperty("tempDsnPrefix").trim();
        this.ispfGatewayBinariesPath = inputProperties.getProperty("ispfGatewayPath").trim();
    }

    /**
     * Creates the DeleteDatasetInputs object from the Properties.
     *
     * @param inputProperties Properties object containing the plugin inputs provided by user.
     * @return An object of DeleteDatasetInputs
     */
    public static DeleteDatasetInputs getValidatedInputs(final Properties inputProperties) {

        final DeleteDatasetInputs deleteDatasetInputs = new DeleteDatasetInputs(inputProperties);
        deleteDatasetInputs.validate();

        return deleteDatasetInputs;
    }

    /**
     * Validates the inputs.
     * This includes ensuring
     * - The ISPF Gateway Path is provided by user.
     * - More than one dataset provided while members list specified.
     * - Datasets & member lists don't have unsupported Wild Cards.
     */
    private void validate() {

        // Checks run in this order, and only the first failure is reported.
        if (datasets.isEmpty()) {
            throw new MissingInputException("Datasets cannot be empty.");
        }

        // The parentheses must hold only an optional sign and digits. For example, "A.GDG(-1)",
        // "A.GDG(+2)" and "A.GDG(0)" match, while "A.PDS(MEM1)" does not and is left to the member
        // checks below.
        if (Pattern.matches(".+\\([+-]?\\d+\\).*", datasets)) {
            throw new InvalidInputException("GDG dataset with relative generation number is not supported.");
        }

        checkForAnyWildcards();

        if (hasMultipleDatasetsWithMemberList()) {
            throw new InvalidInputException("Datasets must contain only one PDS for deleting members specified in members list.");
        }

        if (hasDatasetWithMemberAlongWithMemberList()) {
            throw new InvalidInputException("Datasets contain member along with member list.");
        }

        if (ispfGatewayBinariesPath.isEmpty()) {
            throw new MissingInputException("ISPF Gateway Path cannot be empty.");
        }

        InputsValidator.checkDsnPrefixLength(tempDsnPrefix);
    }

    /**
     * Wildcards (*) & (%) aren't allowed in the datasets and member lists.
     */
    private void checkForAnyWildcards() {
        // Members are checked before datasets, so when both contain a wildcard the message names
        // the members.
        if (members.contains("*") || members.contains("%")) {
            throw new InvalidInputException("Wildcards (*) or (%) are not allowed in the member names to be deleted.");
        }

        if (datasets.contains("*") || datasets.contains("%")) {
            throw new InvalidInputException("Wildcards (*) or (%) are not allowed in the datasets to be deleted.");
        }
    }

    private boolean hasDatasetWithMemberAlongWithMemberList() {
        // Example: datasets "A.PDS(MEM1)" with a non-empty members list returns true. Datasets
        // "A.PDS" with members returns false.
        return Pattern.matches(".+\\(.+\\).*", datasets) && !members.isEmpty();
    }

    private boolean hasMultipleDatasetsWithMemberList() {
        // Example: "A.PDS", a line separator, then "B.PDS", with members "M1", returns true. A
        // single dataset with members returns false.
        return datasets.contains(LINE_SEPARATOR) && !members.isEmpty();
    }

    public String getDatasets() {
        return datasets;
    }

    public String getMembers() {
        return members;
    }

    public String getDsnPrefix() {
        return tempDsnPrefix;
    }

    public String getIspfGatewayBinariesPath() {
        return ispfGatewayBinariesPath;
    }
}
