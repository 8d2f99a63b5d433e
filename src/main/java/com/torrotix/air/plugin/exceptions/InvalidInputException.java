/*
 * Signals an input whose value breaks a rule, such as the prefix length.
 */
package com.torrotix.air.plugin.exceptions;

/**
 * Unchecked, so the steps print only its message.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
