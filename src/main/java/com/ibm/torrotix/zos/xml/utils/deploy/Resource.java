/*
 * Holds one manifest resource's name, type and deployType attributes, fixed by PackageManifest's
 * parser, plus a mutable Properties bag that the parser fills from the resource's property
 * elements.
 */
package com.ibm.torrotix.zos.xml.utils.deploy;

import java.util.Properties;

/**
 * A member of a data set or a file of a directory, as the package manifest lists it.
 */
public class Resource {

    /**
     * Key looked up in the property bag; it comes from a property element, not from an attribute.
     */
    private static final String LAST_MODIFIED_TIMESTAMP = "lastModifiedTimestamp";

    private final String name;
    private final String type;
    private final String deployType;
    /**
     * The resource's property child elements, by name.
     */
    private final Properties customerProperties = new Properties();

    /**
     * Package-private, so resources are built by the parser in this package.
     */
    Resource(String name, String type, String deployType) {
        this.name = name;
        this.type = type;
        this.deployType = deployType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Null when the manifest gives the resource no deployType.
     */
    public String getResourceDeployType() {
        return deployType;
    }

    /**
     * The lastModifiedTimestamp property, null when the manifest has none.
     */
    public String getLastModifiedTimestamp() {
        return customerProperties.getProperty(LAST_MODIFIED_TIMESTAMP);
    }

    /**
     * Returns the live bag; the parser adds each property to it through this getter.
     */
    public Properties getCustomerProperties() {
        return customerProperties;
    }
}
