package com.ibm.jzos;

/**
 * Stand-in for JZOS's RcException (z/OS data set access): a z/OS service such as BPXWDYN ended
 * with a non-zero return code.
 */
public class RcException extends RuntimeException {

    public RcException(String message, int rc) {
        // The code is kept only in the message text, whereas JZOS's RcException also returns it
        // from getRc().
        super(message + " (rc=" + rc + ")");
    }
}
