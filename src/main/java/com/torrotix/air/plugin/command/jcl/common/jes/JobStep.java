/*
 * Immutable pair of a job step name and that step's return code, kept as a string and built only
 * inside this package.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

final class JobStep
{

    private final String stepName;

    private final String stepReturnCode;

    JobStep(String stepName, String stepReturnCode)
    {
        super();
        this.stepName = stepName;
        this.stepReturnCode = stepReturnCode;
    }

    public String getStepName()
    {
        return stepName;
    }

    public String getStepReturnCode()
    {
        return stepReturnCode;
    }
}
