/*
 * Holds one output dataset of a job. JMConnection passes its dataset name and job id to GETSDSC
 * when printing contents, and matches its DD name against the user's DD list. The other fields
 * appear only in getDescription's banner line and in toString, and line count, time and date stay
 * strings that are printed exactly as set.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

public class JobDataset
{

    /**
     * Owning job, set through setJob; nothing in this class reads it except getJob.
     */
    private JESJob job;

    private String dsName;

    private String jobId;

    private String ddName;

    private String stepName;

    private String procStepName;

    private int dataSetID;

    private String lineCount;

    private String time;

    private String date;

    private String stepReturnCode;

    /**
     * @param date
     *            the date to set
     */
    public void setDate(String date)
    {
        this.date = date;
    }

    /**
     * @param time
     *            the time to set
     */
    public void setTime(String time)
    {
        this.time = time;
    }

    /**
     * @return the dsName
     */
    public String getDsName()
    {
        return dsName;
    }

    /**
     * @param dsName
     *            the dsName to set
     */
    public void setDsName(String dsName)
    {
        this.dsName = dsName;
    }

    public String getJobId()
    {
        return jobId;
    }

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public String getDDName()
    {
        return ddName;
    }

    public void setDDName(String ddName)
    {
        this.ddName = ddName;
    }

    public void setStepName(String stepName)
    {
        this.stepName = stepName;
    }

    public String getStepName()
    {
        return this.stepName;
    }

    public void setProcStepName(String procStepName)
    {
        this.procStepName = procStepName;
    }

    /**
     * @param dsID
     *            the dataSetID to set
     */
    public void setDataSetID(int dsID)
    {
        this.dataSetID = dsID;
    }

    public void setStepReturnCode(String stepReturnCode)
    {
        this.stepReturnCode = stepReturnCode;
    }

    /**
     * @param lineCount
     *            the lineCount to set
     */
    public void setLineCount(String lineCount)
    {
        this.lineCount = lineCount;
    }

    public JESJob getJob()
    {
        return job;
    }

    public void setJob(JESJob jesJob)
    {
        this.job = jesJob;
    }

    /**
     * For dataset name "A.B", DD "SYSPRINT" and line count "10" this yields "A.B  DD=SYSPRINT
     * LineCnt=10  Date=... Time=..."; any field never set prints as "null".
     */
    public String getDescription()
    {
        return dsName + "  DD=" + ddName + "  LineCnt=" + lineCount + "  Date=" + date + "  Time="
                + time;
    }

    @Override
    public String toString()
    {
        return "JESJobDataset [dsName=" + dsName + ", jobId=" + jobId + ", ddName=" + ddName
                + ", stepName=" + stepName + ", procStepName=" + procStepName + ", dataSetID="
                + dataSetID + ", lineCount=" + lineCount + ", time=" + time + ", date=" + date
                + ", stepReturnCode=" + stepReturnCode + "]";
    }

}
