/*
 * Extends IOException, so record-writing code can report an over-long record as an ordinary I/O
 * failure.
 */
package com.ibm.torrotix.zos.dataset.util;

import java.io.IOException;

/**
 * A record is longer than the data set's record length.
 */
public class DatasetLreclException extends IOException {

    public DatasetLreclException(String message) {
        super(message);
    }
}
