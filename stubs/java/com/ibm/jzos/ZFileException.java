package com.ibm.jzos;

import java.io.IOException;

/**
 * Stand-in for JZOS's ZFileException (z/OS data set access): a data set operation failed.
 */
public class ZFileException extends IOException {

    /**
     * Carries only a message, whereas JZOS's ZFileException also holds the failing operation,
     * errno and errno2.
     */
    public ZFileException(String message) {
        super(message);
    }
}
