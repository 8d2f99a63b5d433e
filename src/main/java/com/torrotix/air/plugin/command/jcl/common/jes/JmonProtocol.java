/*
 * Holds a protocol level as major and minor strings, builds the CONNECT command from the highest
 * level this client supports and turns the server's acknowledgement into the agreed level. Levels
 * compare by the string order of major followed by minor, which follows numeric order only while
 * both parts keep the same width, for example "0112" after "0111". JMConnection uses the parsed
 * level to choose its HELLO form and how it reads GETSDSC replies.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

class JmonProtocol
{
    // This indicates the highest server protocol level this client supports.
    // The value is sent to the JMON server with the CONNECT command.

    private static final JmonProtocol CLIENT_PROTOCOL_LEVEL = new JmonProtocol("01", "12");

    /**
     * Only the length of this template is used: an acknowledgement shorter than 16 characters is
     * rejected.
     */
    private static final String TEMPLATE = "ACKNOWLEDGEmmvnn";

    private static final String ACK = "ACKNOWLEDGE";

    private final String major;

    private final String minor;

    public JmonProtocol(String major, String minor)
    {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Takes the first two characters as major and the rest as minor, so "0110" gives "01" and
     * "10"; a string shorter than two characters throws StringIndexOutOfBoundsException.
     */
    public JmonProtocol(String level)
    {
        this.major = level.substring(0, 2);
        this.minor = level.substring(2);
    }

    public String getMajorLevel()
    {
        return major;
    }

    public String getMinorLevel()
    {
        return minor;
    }

    public String getLevel()
    {
        return major + minor;
    }

    /**
     * With the client level 01.12 the command is "CONNECT01v12".
     */
    public static String getConnectCommand()
    {
        return "CONNECT" + CLIENT_PROTOCOL_LEVEL.getMajorLevel() + "v"
               + CLIENT_PROTOCOL_LEVEL.getMinorLevel();
    }

    // This does the work of negotiating the protocol level between jmon server and this plugin
    public static JmonProtocol from(String connectResponse)
    {

        // A blank acknowledgement is rejected before the prefix and length checks.
        if (connectResponse.trim().isEmpty())
        {
            throw new JmonException("Acknowledgement is empty.");
        }

        if (!connectResponse.startsWith(ACK) || connectResponse.length() < TEMPLATE.length())
        {
            throw new JmonException("Invalid acknowledgement received - " + connectResponse);
        }
        // The acknowledgment message starts with ACKNOWLEDGE followed by the major level.
        // Then the message has a lower-case 'v' followed by the minor level.
        // An acknowledgement example message is ACKNOWLEDGE01v12
        // Anything from the first space on is ignored.

        int indexOfV = connectResponse.indexOf('v');
        int indexOfFirstSpace = connectResponse.indexOf(' ');
        int endIndex = (indexOfFirstSpace > 0) ? indexOfFirstSpace :connectResponse.length();

        // For "ACKNOWLEDGE01v12 extra" the major is "01", taken between ACKNOWLEDGE and the first
        // 'v', and the minor is "12", ending at the first space.
        JmonProtocol protocol = new JmonProtocol(connectResponse.substring(ACK.length(), indexOfV),
                connectResponse.substring(indexOfV + 1, endIndex));

        // Fail if the server reports a higher level than this client supports.

        if (CLIENT_PROTOCOL_LEVEL.isEarlierThan(protocol))
        {
            // A server reporting a level above the client's, such as "0113", is refused; equal or
            // lower levels are accepted.
            throw new JmonException("Unsupported JMON server protocol level " + protocol.getLevel());
        }

        return protocol;
    }

    /**
     * A null base counts as earlier than any level, so the result is then true.
     */
    public boolean isLaterThan(JmonProtocol base)
    {
        if (base == null)
        {
            return true;
        }

        return getLevel().compareTo(base.getLevel()) > 0;
    }

    public boolean isEarlierThan(JmonProtocol base)
    {
        if (base == null)
        {
            return false;
        }

        return getLevel().compareTo(base.getLevel()) < 0;
    }

    @Override
    public String toString()
    {
        return this.major + "v" + this.minor;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two levels are equal when their joined strings match, so "01"/"12" equals the single
        // string "0112".
        if (!(o instanceof JmonProtocol))
        {
            return false;
        }
        return this.getLevel().equals(((JmonProtocol)o).getLevel());
    }
}
