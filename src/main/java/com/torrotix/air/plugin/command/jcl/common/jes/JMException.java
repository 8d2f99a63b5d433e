/*
 * Checked exception carrying a JMON error message, which JESJob rewraps as JmonException.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

public class JMException extends Exception
{

    public JMException(String message)
    {
        super(message);
    }
}
