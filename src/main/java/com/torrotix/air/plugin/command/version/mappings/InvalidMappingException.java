/*
 * Unchecked exception for malformed, source-less, duplicate or unmatched container mappings.
 */
package com.torrotix.air.plugin.command.version.mappings;

/**
 * Invalid Mapping Exception
 */
public class InvalidMappingException extends RuntimeException {

    public InvalidMappingException(String s) {
        super(s);
    }

}
