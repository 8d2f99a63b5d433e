/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.ibm.torrotix.zos.common.util;

public class EmptyPropertyException extends RuntimeException {

	public EmptyPropertyException(String message) {
		super(message);
	}
}
