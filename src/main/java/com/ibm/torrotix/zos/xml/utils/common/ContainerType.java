/*
 * Maps the manifest words to constants and back: fromText parses a type attribute, and toString
 * gives the word to write.
 */
package com.ibm.torrotix.zos.xml.utils.common;

/**
 * Kinds of container a package holds. The text of each is the word the manifests carry in their
 * type attributes.
 */
public enum ContainerType {
    PDS("PDS"),
    SEQUENTIAL("sequential"),
    DIRECTORY("directory");

    private final String text;

    ContainerType(String text) {
        this.text = text;
    }

    /**
     * Matches the manifest word ignoring case, so "pds" and "Directory" are accepted too.
     */
    public static ContainerType fromText(String text) {
        for (ContainerType containerType : values()) {
            if (containerType.text.equalsIgnoreCase(text)) {
                return containerType;
            }
        }
        // An unknown or null word throws, so an unsupported container type stops manifest reading
        // at this point.
        throw new IllegalArgumentException("Unsupported container type found " + text);
    }

    @Override
    public String toString() {
        return text;
    }
}
