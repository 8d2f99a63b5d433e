/*
 * Checked exception whose message is either the id, " error ", the text and the details joined, or
 * the single text prefixed with " [Error] ".
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

public class SystemMessageException extends Exception
{

    public SystemMessageException(String messageId, String msg, String msgDetails)
    {
        super(messageId + " error " + msg + " " + msgDetails);
    }

    public SystemMessageException(String message)
    {
        super(" [Error] " + message);
    }
}
