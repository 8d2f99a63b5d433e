/*
 * Signals a required input that is null or empty, as thrown by checkIfEmpty.
 */
package com.torrotix.air.plugin.exceptions;

/**
 * Unchecked, so the steps print only its message.
 */
public class MissingInputException extends RuntimeException {

    public MissingInputException(String message) {
        super(message);
    }
}
