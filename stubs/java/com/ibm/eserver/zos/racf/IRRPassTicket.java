package com.ibm.eserver.zos.racf;

import stubs.security.SecurityService;

/**
 * Stand-in for z/OS's Java access to the security service's pass tickets: generate asks the
 * security stand-in (stubs.security.SecurityService) for the user's ticket to the application.
 */
public class IRRPassTicket {

    /**
     * Declares no checked exception, whereas RACF's generate throws
     * IRRPassTicketGenerationException when no ticket can be issued.
     */
    public String generate(String userid, String applid) {
        return SecurityService.issue(userid, applid);
    }
}
