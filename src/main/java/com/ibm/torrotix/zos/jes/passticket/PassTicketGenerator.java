/*
 * One static call that creates an IRRPassTicket and returns its generate result for the given user
 * and application.
 */
package com.ibm.torrotix.zos.jes.passticket;

import com.ibm.eserver.zos.racf.IRRPassTicket;

/**
 * Asks the z/OS security service for a pass ticket: a one-time password for the user that the
 * application named by applId accepts.
 */
public final class PassTicketGenerator
{

    private PassTicketGenerator()
    {
    }

    public static String generate(String userId, String applId)
    {
        return new IRRPassTicket().generate(userId, applId);
    }
}
