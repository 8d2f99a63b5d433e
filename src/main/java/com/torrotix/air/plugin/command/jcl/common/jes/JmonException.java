/*
 * Thrown by JESJob when a SYSOUT request fails; carries only a message.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

/**
 * Unchecked, so the step prints only its message.
 */
public class JmonException extends RuntimeException
{

    public JmonException(String message)
    {
        super(message);
    }
}
