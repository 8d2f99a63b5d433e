/*
 * Reads and trims the JMON connection settings from a Properties object once, at construction,
 * into immutable fields. getValidatedInputs is the only way to build one: it checks that host and
 * port are set, and requires a user id unless useRunId is true and a password unless useRunId or
 * usePassTicket is true. The numeric settings are parsed in the constructor, so a non-numeric
 * value fails before any of these checks.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.inputs.InputsValidator;

import java.util.Properties;

/**
 * The JMON connection's inputs from the step's properties. Blank numbers take their defaults:
 * timeout 300 seconds, cutoff 10000 lines per data set, max RC 0.
 */
public class JmonInputs
{
    public static final String HOSTNAME = "hostname";
    public static final String PORT = "port";
    public static final String USE_RUN_ID = "useRunId";
    public static final String USERID = "userid";
    public static final String PASSWORD = "password";
    public static final String USE_PASS_TICKET = "usePassTicket";
    public static final String TIMEOUT = "timeout";
    public static final String CUTOFF = "cutoff";
    public static final String MAX_RC = "maxRC";

    private final String hostname;
    private final String port;
    private final boolean useRunId;
    private final String userid;
    private final String password;
    private final boolean usePassTicket;
    private final int timeoutInSecs;
    private final int cutoff;
    private final int maxRC;

    private JmonInputs(Properties inputProperties)
    {
        this.hostname = inputProperties.getProperty(HOSTNAME, "").trim();
        this.port = inputProperties.getProperty(PORT, "").trim();
        // Flags are true only for the text true in any case; blank or any other text gives false.
        this.useRunId = Boolean.parseBoolean(inputProperties.getProperty(USE_RUN_ID, "").trim());
        this.userid = inputProperties.getProperty(USERID, "").trim();
        // The password alone is not trimmed, so its leading and trailing blanks stay part of it.
        this.password = inputProperties.getProperty(PASSWORD, "");
        this.usePassTicket = Boolean.parseBoolean(inputProperties.getProperty(USE_PASS_TICKET, "").trim());
        this.timeoutInSecs = getNumber(inputProperties, TIMEOUT, 300);
        this.cutoff = getNumber(inputProperties, CUTOFF, 10000);
        this.maxRC = getNumber(inputProperties, MAX_RC, 0);
    }

    public static JmonInputs getValidatedInputs(Properties inputProperties)
    {
        JmonInputs jmonInputs = new JmonInputs(inputProperties);
        InputsValidator.checkIfEmpty(jmonInputs.hostname, "Host name");
        InputsValidator.checkIfEmpty(jmonInputs.port, "Port");
        // With a run id no credentials are checked at all; a pass ticket stands in for the
        // password only.
        if (!jmonInputs.useRunId)
        {
            InputsValidator.checkIfEmpty(jmonInputs.userid, "User id");
            if (!jmonInputs.usePassTicket)
            {
                InputsValidator.checkIfEmpty(jmonInputs.password, "Password");
            }
        }
        return jmonInputs;
    }

    /**
     * Blank or missing returns the default: for timeout an empty value gives 300, " 60 " gives 60,
     * and abc throws InvalidInputException naming the property. Negative numbers pass as written.
     */
    private static int getNumber(Properties inputProperties, String name, int defaultValue)
    {
        String value = inputProperties.getProperty(name, "").trim();
        try
        {
            return value.isEmpty() ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidInputException(name + " must be a number: " + value);
        }
    }

    public String getHostname()
    {
        return hostname;
    }

    public String getPort()
    {
        return port;
    }

    public boolean isUseRunId()
    {
        return useRunId;
    }

    public String getUserid()
    {
        return userid;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isUsePassTicket()
    {
        return usePassTicket;
    }

    public int getTimeoutInSecs()
    {
        return timeoutInSecs;
    }

    public int getCutoff()
    {
        return cutoff;
    }

    public int getMaxRC()
    {
        return maxRC;
    }
}
