/*
 * An unchecked, message-only exception that keeps no cause or extra fields.
 */
package com.ibm.torrotix.zos.common.util;

public class PropertyNotFoundException extends RuntimeException {

	public PropertyNotFoundException(String message) {
		super(message);
	}
}
